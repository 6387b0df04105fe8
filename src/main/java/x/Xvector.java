/*
 * Mutable three-component float vector: every arithmetic method changes this vector in place,
 * while the dot product, magnitude and nan queries only read. rotate2d uses the xSin and xCos
 * inherited from X and leaves z alone.
 */
package x;

public class Xvector
extends X
{
           public float m_x;
           public float m_y;
           public float m_z;

    public Xvector()
    {
    }

    /**
     * True for NaN and for either infinity.
     */
    static boolean nan(final float v)
    {
        return (Float.isNaN(v) || Float.isInfinite(v));
    }

    public void add(final float b)
    {
        m_x += b;
        m_y += b;
        m_z += b;
    }

    public void add(final float bx, final float by, final float bz)
    {
        m_x += bx;
        m_y += by;
        m_z += bz;
    }

    public void add(final Xvector b)
    {
        m_x += b.m_x;
        m_y += b.m_y;
        m_z += b.m_z;
    }

    public void addMul(final Xvector b, final float s)
    {
        m_x += (b.m_x * s);
        m_y += (b.m_y * s);
        m_z += (b.m_z * s);
    }

    /**
     * The components are copied first because set overwrites them. The result is this cross b, so
     * (1,0,0) with (0,1,0) gives (0,0,1).
     */
    public void crossProduct(final float bx, final float by, final float bz)
    {
        final float tx = m_x;
        final float ty = m_y;
        final float tz = m_z;
        set((ty * bz) - (tz * by), (tz * bx) - (tx * bz), tx * by - ty * bx);
    }

    /**
     * The copies let a or b be this vector itself.
     */
    public void crossProduct(final Xvector a, final Xvector b)
    {
        final float ax = a.m_x;
        final float ay = a.m_y;
        final float az = a.m_z;
        final float bx = b.m_x;
        final float by = b.m_y;
        final float bz = b.m_z;
        set(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
    }

    /**
     * Multiplies by the reciprocal. An n of 0 gives infinities, or NaN for components that are 0.
     */
    public final void divide(final float n)
    {
        final float r = 1.0f / n;
        m_x *= r;
        m_y *= r;
        m_z *= r;
    }

    public float dotProduct(final float bx, final float by, final float bz)
    {
        return m_x * bx + m_y * by + m_z * bz;
    }

    public float dotProduct(final Xvector b)
    {
        return m_x * b.m_x + m_y * b.m_y + m_z * b.m_z;
    }

    /**
     * Clamps each component to -l..l on its own: with l = 2, (3, -5, 1) becomes (2, -2, 1).
     */
    public void limit(final float l)
    {
        final float nl = -l;

        if (m_x < nl)
        {
            m_x = nl;
        }
        else if (m_x > l)
        {
            m_x = l;
        }
        if (m_y < nl)
        {
            m_y = nl;
        }
        else if (m_y > l)
        {
            m_y = l;
        }
        if (m_z < nl)
        {
            m_z = nl;
        }
        else if (m_z > l)
        {
            m_z = l;
        }
    }

    public float magnitude()
    {
        return (float) Math.sqrt(m_x * m_x + m_y * m_y + m_z * m_z);
    }

    /**
     * Sorts the absolute components so that ax >= ay >= az, then returns ax + 11/32 ay + 1/4 az
     * without a square root. (3, 4, 0) sorts to 4, 3, 0 and gives 5.03125 against the exact 5.
     */
    public float magnitudeApprox()
    {
        float ax, ay, az;
        ax = m_x;
        if (ax < 0)
        {
            ax = -ax;
        }
        ay = m_y;
        if (ay < 0)
        {
            ay = -ay;
        }
        az = m_z;
        if (az < 0)
        {
            az = -az;
        }
        float temp;
        if (ax < ay)
        {
            temp = ax;
            ax = ay;
            ay = temp; // swap(ax,ay)
        }
        if (ax < az)
        {
            temp = ax;
            ax = az;
            az = temp; // swap(ax,az)
        }
        if (ay < az)
        {
            temp = ay;
            ay = az;
            az = temp; // swap(ay,az)
        }
        // Weighted sum of the sorted absolute components
        return ax + (ay * 11) / 32 + (az / 4);
    }

    public void multiply(final float f)
    {
        m_x *= f;
        m_y *= f;
        m_z *= f;
    }

    public void multiply(final float x, final float y, final float z)
    {
        m_x *= x;
        m_y *= y;
        m_z *= z;
    }

    /**
     * Component-wise product, neither a dot nor a cross product.
     */
    public void multiply(final Xvector b)
    {
        multiply(b.m_x, b.m_y, b.m_z);
    }

    public void nanCheck()
    {
    }

    public void negate()
    {
        m_x = -m_x;
        m_y = -m_y;
        m_z = -m_z;
    }

    /**
     * A squared length of exactly 1 skips the square root. A length under 1e-8 leaves the vector
     * unchanged, so a zero vector is never divided by zero.
     */
    public void normalize()
    {

        final float a = m_x;
        final float b = m_y;
        final float c = m_z;

        final float mag = a * a + b * b + c * c;

        if (mag == 1)
        {
            return;
        }

        float m = (float) Math.sqrt(mag);

        if (m < 0.00000001f)
        {
            return;
        }

        m_x = a / m;
        m_y = b / m;
        m_z = c / m;
    }

    public void print()
    {
    }

    public void println()
    {
    }

    /**
     * The old x and y are kept because m_x is overwritten before m_y is computed.
     */
    public void rotate2d(final float angle)
    {
        final float ox = m_x;
        final float oy = m_y;
        final float sin = xSin(angle);
        final float cos = xCos(angle);
        m_x = ox * cos - oy * sin;
        m_y = ox * sin + oy * cos;
    }

    public void set(final float x, final float y, final float z)
    {
        m_x = x;
        m_y = y;
        m_z = z;
    }

    public void set(final Xvector v)
    {
        set(v.m_x, v.m_y, v.m_z);
    }

    /**
     * Subtracts b scaled by s.
     */
    public void subMul(final Xvector b, final float s)
    {
        m_x -= (b.m_x * s);
        m_y -= (b.m_y * s);
        m_z -= (b.m_z * s);
    }

    public void subtract(final float x, final float y, final float z)
    {
        m_x -= x;
        m_y -= y;
        m_z -= z;
    }

    public void subtract(final Xvector v)
    {
        subtract(v.m_x, v.m_y, v.m_z);
    }

}
