package x;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Transform;

import t.Tmodel;

/**
 * A rigid body whose position is the inherited x, y and z. phOn links it into the m_all chain
 * through m_phNext, and phStepAll steps every body on that chain.
 */
public
class Xphob
	extends Xvector
{
	static final float CFR_OBJECT = -1.6f;
	public static final float FEET = 1/6f;
	public static final float GRAVITY = -5.3623333f;
	static final float JMAX = 30000f;
	public static final float KG = 0.5468067f;
	static final boolean LIMIT = false;
	public static final float LIMITA = 6.2831855f;
	public static final float LIMITV = 32f/3f;
	public static final float M = KG;
	public static final int PHHZ = 60;
	public static final float TSTEP = 1f / PHHZ;
	public static Xphob m_all;
	public static Tmodel m_tm;
	static float m_trem;

	public float m_bank;
		// Phob banking.
	public Xphob m_collider;
		// Last collider, if any.
	public int m_damage;
		// Damage, if any.
	public Group m_group;
		// The Group in xWorld.
	public float m_heading;
		// Heading.
	public Xmat m_ib;
		// The intertial tensor in body coords.
	Xmat m_ibInv;
		// The inverted intertial tensor in body coords.
	public int m_id;
		// The id of this phob.
	Xmat m_iwInv;
		// The inverted intertial tensor in world coords.
	public float m_lvx;
	public float m_lvy;
	public float m_lvz;
		// The linear velocity floats set by phStep.
	public float m_mass;
		// The mass in KGs.
	public float m_massInv;
		// 1/m_mass.
	public float m_massXg;
		// m_mass*GRAVITY.
	public Xphob m_phNext;
		// The next Phob in the list & chain or null.
	public float m_pitch;
		// Pitch.
	public float m_radius;
		// The phob's radius (for collision detection) or 0,
		// for flat, horizontal planes.
	public Xvector m_rv;
		// Half the dimensions of the phob { width, height, breadth }.

	Xvector m_aa;
		// Angular acceleration x, y, z.
	public Xvector m_af;
		// Applied torque x, y, z.
	public Xquaternion m_ap;
		// Angular position w, x, y, z.
	public Xvector m_av;
		// Angular velocity x, y, z.
	public Xvector m_avw;
		// Angular velocity x, y, z in world coords.
	Xvector m_avw0;
		// The angular velocity in world coords at the start of a step.
	public Xvector m_cn;
		// The collision normal in world coords.
	public Xvector m_cp;
		// The contact point in world coords.
	Xvector m_cross1;
		// A handy temp.
	Xvector m_cross2;
		// Another handy temp.
	Xvector m_ct;
		// Collision tangential velocity direction normalized or 0.
	public Xvector m_lf;
		// Applied linear force.
	public Xvector m_lv;
		// { m_lvx, m_lvy, m_lvz } linear vector component.
	public float[] m_mat;
		// The transform matrix sans translation component.
	public Xmat m_r;
		// The rotation matrix.
	Xmat m_rinv;
		// The transposed rotation matrix.
	public Transform m_t;
		// The m_group's transform.

	{
		m_aa = new Xvector();
		m_af = new Xvector();
		m_ap = new Xquaternion();
		m_av = new Xvector();
		m_avw = new Xvector();
		m_avw0 = new Xvector();
		m_cn = new Xvector();
		m_cp = new Xvector();
		m_cross1 = new Xvector();
		m_cross2 = new Xvector();
		m_ct = new Xvector();
		m_lf = new Xvector();
		m_lv = new Xvector();
		m_mat = new float[16];
		m_r = new Xmat();
		m_rinv = new Xmat();
		m_t = new Transform();
	}


	private static
	float dot(
		float ax,
		float ay,
		float az,
		float bx,
		float by,
		float bz)
	{
		return ax * bx + ay * by + az * bz;
	}


	private static
	float drag(
		float v,
		float f)
	{
		return -v * f;
	}


	public static
	void phStepAll()
	{
		// Time is spent in fixed TSTEP slices and the leftover is carried to the next call. With
		// xTsec 0.04 and no carry, two steps run and about 0.0067 s is kept.
		float trem = m_trem + xTsec;

		float tstep = TSTEP;

		while (trem >= tstep) {
			trem -= tstep;

			Xphob prev = null;

			for (Xphob phob = m_all; phob != null; ) {
				// A phob whose phStep returns false is unlinked here. prev stays on the last kept
				// phob, so the kept phob is joined to the next one.
				if (phob.phStep(tstep)) {
					prev = phob;

					phob = phob.m_phNext;
				} else {
					// The removed phob keeps its own m_phNext.
					xWorld.removeChild(phob.m_group);

					phob = phob.m_phNext;

					if (prev == null) {
						m_all = phob;
					} else {
						prev.m_phNext = phob;
					}
				}
			}
		}

		m_trem = trem;
	}


	public
	void headingSet(
		float heading)
	{
		m_heading = heading;
	}


	void inertia(
		float ixx,
		float iyy,
		float izz,
		float ixy,
		float ixz,
		float iyz)
	{
		// The matrices are allocated once and reused by later calls. m_iwInv is only filled in by
		// phStep.
		if (m_ib == null) {
			m_ib = new Xmat();
			m_ibInv = new Xmat();
			m_iwInv = new Xmat();
		}

		// The products of inertia are stored negated, as the off-diagonal entries of the tensor.
		m_ib.set(
			ixx,-ixy,-ixz,
			-ixy,iyy,-iyz,
			-ixz,-iyz,izz);

		m_ibInv.set(
			ixx,-ixy,-ixz,
			-ixy,iyy,-iyz,
			-ixz,-iyz,izz);

		m_ibInv.invert();
	}


	// Give this phob mass and size.
	public
	void phBox(
		float dimx,
		float dimy,
		float dimz,
		float mass)
	{
		m_mass = mass;
		// A zero mass gives an infinite m_massInv, because float division does not throw.
		m_massInv = 1f / mass;
		m_massXg = GRAVITY * mass;

		if (m_rv == null) {
			m_rv = new Xvector();
		}

		m_rv.set(dimx * 0.5f, dimy * 0.5f, dimz * 0.5f);

		// Only the half width and half height count and the depth is ignored. A 2 x 4 x 1 box
		// gives m_rv (1, 2, 0.5) and radius 1.5.
		m_radius = 0.5f * (m_rv.m_x + m_rv.m_y);

		float dimy2 = dimy * dimy;
		float dimx2 = dimx * dimx;
		float dimz2 = dimz * dimz;

		// These are solid box moments. Mass 12 with dims 1, 2, 3 gives ixx = 12*(4+9)/12 = 13.
		inertia(
			mass * (dimy2 + dimz2) / 12f,
			mass * (dimx2 + dimz2) / 12f,
			mass * (dimx2 + dimy2) / 12f,
			0f,
			0f,
			0f);
	}


	// Collide the two phobs along the normal cn. The contact point
	// on the first is cpo and on the second cp1.
	public
	void phCollide(
		Xphob phob1,
		Xphob phob0,
		Xvector cn,
		Xvector cpo,
		Xvector cp1)
	{
		float cnx = cn.m_x;
		float cny = cn.m_y;
		float cnz = cn.m_z;

		Xvector cross1 = m_cross1;
		Xvector cross2 = m_cross2;

		// This uses the start-of-step m_avw0 and the m_lv* floats, not m_lv. Impulses already
		// applied this step then do not change the approach speed seen by later pairs.
		cross1.crossProduct(phob1.m_avw0, cpo);
		cross2.crossProduct(phob0.m_avw0, cp1);

		float vn = dot( cnx, cny, cnz,
			phob1.m_lvx + cross1.m_x - (phob0.m_lvx + cross2.m_x),
			phob1.m_lvy + cross1.m_y - (phob0.m_lvy + cross2.m_y),
			phob1.m_lvz + cross1.m_z - (phob0.m_lvz + cross2.m_z) );

		// Pairs that are separating or at rest along cn get no impulse.
		if (vn < 0f) {
			// approaching each other

			float mib1 = phob1.m_massInv;
			float mib0 = phob0.m_massInv;

			cross1.crossProduct(cpo, cn);
			phob1.m_iwInv.multiply(cross1);
			cross1.crossProduct(cross1, cpo);
			float m0 = mib1 + mib0 + cross1.dotProduct(cnx, cny, cnz);
			cross2.crossProduct(cp1, cn);
			phob0.m_iwInv.multiply(cross2);
			cross2.crossProduct(cross2, cp1);

			// vn is negative here and CFR_OBJECT is negative, so jcnst is positive. It pushes
			// phob1 along cn and phob0 against it.
			float jcnst = ( CFR_OBJECT * vn ) / ( m0 + cross2.dotProduct(cnx, cny, cnz) );

			float jx = jcnst * cnx;
			float jy = jcnst * cny;
			float jz = jcnst * cnz;

			phob1.m_lv.m_x += jx * mib1;
			phob1.m_lv.m_y += jy * mib1;
			phob1.m_lv.m_z += jz * mib1;

			phob0.m_lv.m_x -= jx * mib0;
			phob0.m_lv.m_y -= jy * mib0;
			phob0.m_lv.m_z -= jz * mib0;

			// This overwrites the caller's cpo and cp1 with the lever arm crossed with j.
			cpo.crossProduct(jx,jy,jz);
			phob1.m_iwInv.multiplyVxM(cpo);

			phob1.m_avw.add(cpo);

			// The world-frame change is rotated back so that m_av stays in body coordinates.
			phob1.m_ap.rotateInv(phob1.m_av, phob1.m_avw);

			cp1.crossProduct(jx,jy,jz);
			phob0.m_iwInv.multiplyVxM(cp1);

			phob0.m_avw.subtract(cp1);

			phob0.m_ap.rotateInv(phob0.m_av, phob0.m_avw);
		}
	}


	// Collide this with the plane with the normal cn, cp being the
	// contact point relative to the center of this. dynaf is the
	// friction, rest the restitution factor, slip the plane's
	// velocity (or null) and fsx an extra z velocity.
	public
	void phCollidePlane(
		Xvector cn,
		Xvector cp,
		float dynaf,
		float rest,
		Xvector slip,
		float fsx)
	{
		float ibMass = m_massInv;

		float cnx = cn.m_x;
		float cny = cn.m_y;
		float cnz = cn.m_z;

		Xvector cross1 = m_cross1;
		Xvector ct = m_ct;

		cross1.crossProduct(m_avw0, cp);

		float lvx = m_lvx + cross1.m_x;
		float lvy = m_lvy + cross1.m_y;
		// fsx is added to the z velocity only.
		float lvz = m_lvz + cross1.m_z + fsx;

		float lvn = dot(cnx,cny,cnz, lvx,lvy,lvz);

		if ( lvn < 0f ) {
			// Approaching plane.
			// Get tangential direction (if necessary).

			ct.set(cnx, cny, cnz);

			// The slip is taken off after lvn is found, so it affects only the friction direction
			// and not the normal impulse.
			if (slip != null) {
				lvx -= slip.m_x;
				lvy -= slip.m_y;
				lvz -= slip.m_z;
			}

			// The two cross products leave the part of the velocity that lies in the plane. It is
			// zero when the velocity is parallel to cn.
			ct.crossProduct( lvx, lvy, lvz );
			ct.crossProduct( cnx, cny, cnz );

			float ctlen = ct.magnitudeApprox();

			float lvnt;

			if ( ctlen == 0f ) {
				lvnt = 0f;
			} else {
				float ctlen1 = 1f / ctlen;

				ct.multiply(ctlen1, ctlen1, ctlen1);

				lvnt = dot( lvx,lvy,lvz, ct.m_x,ct.m_y,ct.m_z );
			}

			cross1.crossProduct(cp, cn);
			m_iwInv.multiplyVxM(cross1);
			cross1.crossProduct(cross1, cp);

			// jcst has the sign of rest times lvn. Because lvn is negative here, only a negative
			// rest pushes along cn. JMAX caps only the positive side.
			float jcst = ( rest * lvn ) / ( ibMass + cross1.dotProduct(cn) );

			if ( jcst > JMAX ) {
				jcst = JMAX;
			}

			float jx = cnx * jcst;
			float jy = cny * jcst;
			float jz = cnz * jcst;

			if (lvnt != 0f) {
				// Friction acts against the tangential direction and grows with the normal
				// impulse.
				ct.multiply(-(dynaf * jcst));

				jx += ct.m_x;
				jy += ct.m_y;
				jz += ct.m_z;
			}

			m_lv.m_x += jx * ibMass;
			m_lv.m_y += jy * ibMass;
			m_lv.m_z += jz * ibMass;

			// This overwrites the caller's cp. The angular change goes into the body-frame m_av,
			// and m_avw is refreshed by the next phStep.
			cp.crossProduct(jx,jy,jz);
			m_iwInv.multiplyVxM(cp);

			m_ap.rotateInv(cp, cp);

			m_av.add(cp);
		}
	}


	/**
	 * This tests only the phobs ahead of this on m_all, so each pair is handled once. This must be
	 * on the chain, or the walk reaches null and throws.
	 */
	public
	boolean phCollisionCheck()
	{
		float radius0 = m_radius;

		float x0 = m_x;
		float y0 = m_y;

		boolean collision = false;

		Xphob phob = m_all;

		while (phob != this) {

			float radius = phob.m_radius;

			// Zero-radius phobs are planes and are skipped.
			if (radius != 0f) {
				// Not a plane.

				float sum = radius0 + radius;

				float dx = x0 - phob.m_x;

				// Cheap x and y range tests are done before the magnitude.
				if ( dx >= -sum && dx <= sum ) {
					// Within dx.

					float dy = y0 - phob.m_y;

					if ( dy >= -sum && dy <= sum ) {
						// Within dy.

						m_cn.set(dx, dy, m_z - phob.m_z);

						float length = m_cn.magnitudeApprox();

						if ( length < sum ) {
							// Collision!

							m_cn.multiply(1f / length);

							m_cp.set(m_cn);
							m_cp.multiply(-radius0,-radius0,-radius0);

							phob.m_cp.set(m_cn);
							phob.m_cp.multiply(radius,radius,radius);

							// Update both linear and
							// angular velocities.

							phCollide( this, phob, m_cn, m_cp, phob.m_cp );

							m_collider = phob;
							collision = true;
						}
					}
				}
			}

			phob = phob.m_phNext;
		}

		return collision;
	}


	// Set the applied torque to an angular drag proportional to
	// the angular velocity and the body inertia.
	public
	void phDragA(
		float aero)
	{
		// This uses the body-frame m_av and the diagonal of m_ib, so phBox or phSphere must have
		// run first.
		Xvector avw = m_av;

		m_af.set(drag(avw.m_x, m_ib.m_0 * aero),
				 drag(avw.m_y, m_ib.m_4 * aero),
				 drag(avw.m_z, m_ib.m_8 * aero));
	}


	// Remove this Phob from m_all chain if it is on.
	public
	void phOff()
	{
		// Look for phob in list.

		Xphob prev = null;
		Xphob phob;

		// This is a linear search. If this is absent, the chain is unchanged.
		for (phob = m_all; phob != this; phob = phob.m_phNext) {
			if (phob == null) {
				// Not there
				break;
			}

			prev = phob;
		}

		if (phob != null) {
			if (prev == null) {
				m_all = phob.m_phNext;
			} else {
				prev.m_phNext = phob.m_phNext;
			}
		}
	}


	// Add this Phob to the m_all chain so that phStepAll steps it.
	public
	void phOn()
	{
		// Nothing checks whether this is already on the chain. Linking it twice would make the
		// chain loop.
		m_phNext = m_all;
		m_all = this;
	}


	public
	void phSetXy(
		float x,
		float y)
	{
		set(x, y, m_tm.tZgetf(x, y));

		// The phob is placed on the m_tm height at x, y. Only linear velocity is zeroed and spin
		// is kept.
		m_lv.set(0f, 0f, 0f);
	}


	// Give this phob mass and size.
	public
	void phSphere(
		float radius,
		float mass)
	{
		m_mass = mass;
		m_massXg = GRAVITY * mass;
		m_massInv = 1f / mass;
		m_radius = radius;

		// Solid sphere, 2/5 m r squared.
		float inertia = mass * radius * radius * 2f / 5f;

		inertia(inertia, inertia, inertia, 0f, 0f, 0f);
	}


	// Step this Phob for the given time step.
	// Return false iff this is to be removed.
	protected
	boolean phStep(
		float tstamp)
	{
		// Position moves with the old velocity before the force is added. The m_lv* snapshot taken
		// next is what collisions read.
		addMul(m_lv, tstamp);

		m_lv.addMul(m_lf, m_massInv * tstamp);

		m_lvx = m_lv.m_x;
		m_lvy = m_lv.m_y;
		m_lvz = m_lv.m_z;

		Xvector aa = m_aa;

		aa.set(m_av);

		// This is Euler's equation, aa = Ib^-1 (torque - av x (Ib av)), all in body coordinates.
		m_ib.multiply(aa);

		aa.crossProduct(m_av, aa);

		aa.negate();

		aa.add(m_af);

		m_ibInv.multiply(aa);

		m_av.addMul(aa, tstamp);

		Xquaternion ap = m_ap;

		// Integrates the quaternion by half the angular velocity. normalize then removes the
		// length drift.
		ap.addMul(m_av, 0.5f * tstamp);

		ap.normalize();

		// Compute positional effects from
		// all visual representations of this.

		m_group.setTranslation(m_x, m_y, m_z);

		Xmat r = m_r;

		r.qToMat(ap);

		r.get4x4(m_mat);

		m_t.set(m_mat);

		m_group.setTransform(m_t);

		Xmat rinv = m_rinv;
		Xmat iwInv = m_iwInv;

		// r is a pure rotation, so its transpose is its inverse.
		rinv.transpose(r);

		// m_iwInv = R * (Ib){-1} * R{-1}, body to world

		iwInv.multiply(r, m_ibInv);

		iwInv.multiply(rinv);

		// Also update other angular vectors for collision help.

		ap.rotate(m_avw, m_av);

		// This is the start-of-step angular velocity used by phCollide and phCollidePlane.
		m_avw0.set(m_avw);

		// This version always returns true.
		return true;
	}

}
