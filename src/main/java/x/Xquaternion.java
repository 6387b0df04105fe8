/*
 * Quaternion math for orientations, with x, y, z taken from Xvector and m_w as the scalar part. A
 * new instance starts at m_w 1, which is the identity rotation. Xphob integrates angular velocity
 * into it with addMul and restores unit length with normalize. It then uses rotate and rotateInv
 * to carry vectors between body and world coordinates.
 */
package x;

public
class Xquaternion
	extends Xvector
{
	public float m_w;
		// The scalar component, x,y,z being inherited.


	public
	Xquaternion()
	{
		m_w = 1f;
	}


	public static
	void rotate(
		Xvector result,
		float w,
		float x,
		float y,
		float z,
		Xvector v)
	{
		// This forms q·v with v as a pure quaternion: dx is the scalar part and dy, dz, dw the
		// vector part. All of v is read before result is written, so result may be v itself.
		float dx = -( v.m_x * x + v.m_y * y + v.m_z * z );
		float dy = v.m_x * w + v.m_z * y - v.m_y * z;
		float dz = v.m_y * w + v.m_x * z - v.m_z * x;
		float dw = v.m_z * w + v.m_y * x - v.m_x * y;

		// Negating the vector part forms the conjugate, so the second product gives q·v·q̄; its
		// scalar part is dropped.
		x = -x;
		y = -y;
		z = -z;

		result.m_x = dx * x + dy * w + dz * z - dw * y;
		result.m_y = dx * y + dz * w + dw * x - dy * z;
		result.m_z = dx * z + dw * w + dy * y - dz * x;
	}


	@Override
	public
	void addMul(
		Xvector q,
		float f)
	{
		float x = m_x;
		float y = m_y;
		float z = m_z;

		// This is this·(0,q). Xphob passes half the time step as f, making one Euler step of the
		// orientation that drifts off unit length until normalize.
		float dx = -( x * q.m_x + y * q.m_y + z * q.m_z );
		float dy = m_w * q.m_x + y * q.m_z - z * q.m_y;
		float dz = m_w * q.m_y + z * q.m_x - x * q.m_z;
		float dw = m_w * q.m_z + x * q.m_y - y * q.m_x;

		m_w += dx * f;
		m_x += dy * f;
		m_y += dz * f;
		m_z += dw * f;
	}


	public final
	void fromEuler(
		float vx,
		float vy,
		float vz)
	{
		// Half angles are used because each axis quaternion holds the cosine and sine of half its
		// angle.
		vx *= 0.5f;
		vy *= 0.5f;
		vz *= 0.5f;

		float cx = xCos(vx);
		float sx = xSin(vx);

		float cz = xCos(vz);
		float sz = xSin(vz);

		float cy = xCos(vy);
		float sy = xSin(vy);

		float cxy = cy * cx;
		float sxy = sy * sx;

		m_w = cxy * cz + sxy * sz;
		m_x = cy * sx * cz - sy * cx * sz;
		m_y = sy * cx * cz + cy * sx * sz;
		m_z = cxy * sz - sxy * cz;
	}


	public
	void multiply(
		Xquaternion q1,
		Xquaternion q2)
	{
		// Hamilton product q1·q2. The locals are named one letter over (ax holds w), and all are
		// read first, so this may be q1 or q2.
		float ax = q1.m_w;
		float ay = q1.m_x;
		float az = q1.m_y;
		float aw = q1.m_z;

		float bx = q2.m_w;
		float by = q2.m_x;
		float bz = q2.m_y;
		float bw = q2.m_z;

		m_w = ax * bx - ay * by - az * bz - aw * bw;
		m_x = ax * by + ay * bx + az * bw - aw * bz;
		m_y = ax * bz + az * bx + aw * by - ay * bw;
		m_z = ax * bw + aw * bx + ay * bz - az * by;
	}


	public
	void multiply(
		Xquaternion q,
		Xvector v)
	{
		float w = q.m_w;

		float qx = q.m_x;
		float qy = q.m_y;
		float qz = q.m_z;

		m_w = -( v.m_x * qx + v.m_y * qy + v.m_z * qz );

		m_x = v.m_x * w + v.m_z * qy - v.m_y * qz;
		m_y = v.m_y * w + v.m_x * qz - v.m_z * qx;
		m_z = v.m_z * w + v.m_y * qx - v.m_x * qy;
	}


	@Override
	public
	void normalize()
	{
		normalize(m_w,m_x,m_y,m_z);
	}


	public
	void normalize(
		float w,
		float x,
		float y,
		float z)
	{
		float l = (float)Math.sqrt(w * w + x * x + y * y + z * z);

		// A length of exactly 1 is left as is. The floor avoids division by zero, so an all-zero
		// quaternion stays zero.
		if (l != 1f) {
			if (l < 0.00001f) {
				l = 0.00001f;
			}

			m_w = w / l;
			m_x = x / l;
			m_y = y / l;
			m_z = z / l;
		}
	}


	public
	void rotate(
		Xvector result,
		Xvector v)
	{
		rotate( result, m_w, m_x, m_y, m_z, v );
	}


	public
	void rotateInv(
		Xvector result,
		Xvector v)
	{
		// Conjugating reverses a unit rotation; Xphob uses it to take world vectors back to body
		// coordinates.
		rotate( result, m_w, -m_x, -m_y, -m_z, v );
	}


	public
	void set(
		float w,
		float x,
		float y,
		float z)
	{
		m_w = w;
		m_x = x;
		m_y = y;
		m_z = z;
	}


	public
	void toEuler(
		Xvector result)
	{
		float aw = m_w * m_w;
		float ax = m_x * m_x;
		float ay = m_y * m_y;
		float az = m_z * m_z;

		float m00 = aw + ax - ay - az;
		float m01 = 2f * ( m_x * m_y + m_w * m_z );
		float m02 = 2f * ( m_x * m_z - m_w * m_y );
		float m12 = 2f * ( m_y * m_z + m_w * m_x );
		float m22 = aw - ax - ay + az;

		float ax02 = m02;

		if ( ax02 < 0f ) {
			ax02 = -ax02;
		}

		// When |m02| is near 1, pitch is pinned to -90 or 90 by the sign of m02 (57.29578 times
		// π/2), roll is 0 and yaw takes the rest.
		if ( ax02 > 0.999999f ) {
			float m10 = 2f * ( m_x * m_y - m_w * m_z );
			float m20 = 2f * ( m_x * m_z + m_w * m_y );

			result.m_x = 0f;
			result.m_y = 57.29578f * ( -1.5707964f * m02 / ax02 );
			result.m_z = xAtan2( -m10, -m02 * m20 );

		} else {
			result.m_x = xAtan2( m12, m22 );
			result.m_y = xAsin( -m02 );
			result.m_z = xAtan2( m01, m00 );
		}
	}

}
