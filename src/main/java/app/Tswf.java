/*
 * Terrain model whose regions come from a named contour shape. init builds them, maps each
 * region's colour to one of seven texture slots and a friction, and keeps the 256x256 byte height
 * cache. Heights are read as floats through tZgetf, which triangulates each cell, or as integers
 * with 8 fractional bits through tZget. tIget turns a diagonal height difference into a shade.
 * tTget and tLineIntersect read the region polygons; the latter walks the sorted edges of one
 * 256-wide strip to find where a segment changes texture.
 */
package app;

import t.Terrain;
import t.Tmodel;
import t.Tsquare;

import render.VpolyTerrain;
import render.Vpolyn;
import render.Vswf;

import x.Xvector;

// terrain model built from a contour shape, 256x256 height cache

public class Tswf implements Tmodel
{
    static final int FBITS = 16;
    static final int I = 1 << FBITS;
    static final int FI = 1 << FBITS-8;
    static final int FB = FBITS-8;
    static final int FM = FI-1;    
    static final int ZDIM = 256;
    static final int WORLDDIM = 256;
    /**
     * A cache byte of 200 gives 2400 from tZget (9.375 with 8 fractional bits) and 9.375 from
     * tZgetf, since ZMULF is 12/256.
     */
    static final int ZMUL = 12;
    static final float ZMULF = ZMUL*1f/256;

    static final boolean PAR3 = false;

    static final int TA = 2;
    static final int TB = 3;
    static final int TX = 0;
    static final int TY = 1;
    
    static final int TWHITE   = 0;
    static final int TMAGENTA = 1;
    static final int TBLUE    = 2;
    static final int TRED     = 3;
    static final int TGREEN   = 4;
    static final int TYELLOW  = 5;
    static final int TCYAN    = 6;
    static final int TEXN = 7;
    
    VpolyTerrain m_contour;
    int m_tset;
    byte[] m_z; // terrain cache, unsigned 0..255
    Vswf m_swf;

    /**
     * Intersects segment a-b with segment 1-2 using parametric positions in 16.16 fixed point. It
     * writes the crossing point, taken along a-b, into out[0] and out[1].
     */
    static boolean tLineIntersect2
    (
        int xa, int ya,
        
        int xb, int yb,
        
        int x1, int y1,
        int x2, int y2,
        
        int[] out
    )
    {
        int ti;
        // Order the endpoints so a has the lower x (lower y on ties); the same pair in either
        // order then gives the same result.
        if (xa > xb || (xa == xb && ya > yb))
        {
            ti = xa; xa = xb; xb = ti;
            ti = ya; ya = yb; yb = ti;
        }

        long den = (y2-y1)*(xb-xa) - (x2-x1)*(yb-ya);
        if (den == 0)
            return false; // parallel

        long numeratorA = (x2-x1)*(ya-y1) - (y2-y1)*(xa-x1);
        // A zero numerator puts the crossing exactly at a, which is rejected like a miss.
        if (numeratorA == 0)
            return false;

        // ua and ub are positions along a-b and 1-2 as fractions of I. a-b must be crossed
        // strictly inside its ends, while 1-2 may be touched at its ends.
        long ua = (numeratorA<<FBITS) / den;
        
        long numeratorB = (xb-xa)*(ya-y1) - (yb-ya)*(xa-x1);
        
        long ub = (numeratorB<<FBITS) / den;

        if ((int)ua <= 0 || (int)ua >= I || (int)ub < 0 || (int)ub > I)
            return false; // no intersection
        // Example: a=(0,0), b=(256,0), 1=(128,-10), 2=(128,10) gives den 5120, numerator 2560 and
        // ua 32768, so out is (128,0).
        out[0] = (int)(((xb - xa)*ua)>>FBITS) + xa;
        out[1] = (int)(((yb - ya)*ua)>>FBITS) + ya;
        return true;
    }

    /**
     * The first call creates the contour and registers the set-0 textures. Later calls rebuild the
     * same contour object in place.
     */
    void init(Terrain t)
    {
        VpolyTerrain v;

        if (m_swf == null)
        {
            m_swf = new Vswf();
            v = new VpolyTerrain();
            m_contour = v;

            t.tex(TWHITE,   "a_white");
            t.tex(TMAGENTA, "a_magenta");
            t.tex(TBLUE,    "a_blue");
            t.tex(TRED,     "a_red");
            t.texAlias(TGREEN, TWHITE);
            t.tex(TYELLOW,  "a_yellow");
            t.tex(TCYAN,    "a_cyan");
        }
        else
            v = m_contour;

        m_swf.make(v, "c0_tankace", ZDIM, ZDIM, 6400, WORLDDIM/4, 0);

        int[] color = v.m_color;
        // Classify each region colour by which channels are nonzero. White-like or black regions
        // keep TWHITE with friction 0.5. For green, red and yellow, the stored shade comes from
        // that channel instead of blue.
        for (int i = v.m_colorn-1; i >= 0; i--)
        {
            int c = color[i];
            int r = (c>>16) & 255;
            int g = (c>>8) & 255;
            int b = c & 255;

            // Friction is 16.16 fixed point: 65536 is 1.0, 19660 about 0.3, 39321 about 0.6 and
            // 45875 about 0.7.
            int friction = 32768;  // 0.5
            int ti = 0;

            if (r == 0 && g == 0 && b != 0)
            {
                ti = TBLUE;
                friction = 65536;  // 1.0
            }
            else if (r == 0 && g != 0 && b == 0)
            {
                b = g; ti = TGREEN; friction = 19660;
            }
            else if (r != 0 && g == 0 && b == 0)
            {
                b = r; ti = TRED; friction = 39321;
            }
            else if (r == 0 && g != 0 && b != 0)
            {
                ti = TCYAN; friction = 19660;
            }
            else if (r != 0 && g == 0 && b != 0)
                ti = TMAGENTA;
            else if (r != 0 && g != 0 && b == 0)
            {
                b = r; ti = TYELLOW; friction = 45875;
            }
             
            v.setTexture(i, ti);
            v.setColor(i, b);
            v.setFrictionRestitution(i, friction, 0);
        }
    
        // Region 0 is forced to blue with shade 32 after the loop, overriding its own colour.
        v.setTexture(0, TBLUE);
        v.setColor(0, 32);
        
        v.makeHeight();
        // Heights read this cache as 256 rows of 256 unsigned bytes.
        m_z = v.m_zcache;
    }
    
    @Override
    public int tTget(int x, int y)
    {
        // Input has 8 fractional bits. Masking to 16 bits wraps at 256 units, and the shift gives
        // getXy2 16 fractional bits.
        int i = m_contour.getXy2((x & 0xffff)<<FB, (y & 0xffff)<<FB);
        return m_contour.m_texlibi[i];
    }

    static final boolean TANK = true;
    
    @Override
    public boolean tLineIntersect(int x0, int y0, int x1, int y1, int z1, int[] out)
    {
        // Clips a segment against the texture edges of the strip holding x0. y0 and y1 are its
        // ends along the strip, and x1 and z1 are their positions across it. out[2] and out[3] get
        // the textures before and after the crossing.
        int ye1, ye2;
        if (y0 < y1)
        {
            ye1 = y0;
            ye2 = y1;
        }
        else
        {
            ye1 = y1;
            ye2 = y0;
        }

        // The integer part of x0 picks a strip; bothx and width are its left and right sides in
        // the segment's units.
        int rowyi = x0 >> 8;
        int bothx = rowyi<<8;       // tile x left
        int width = bothx+WORLDDIM; // tile x right

        Vpolyn v = m_contour;
        
        // The strip's edge entries run from its m_ybucket value up to the next strip's value.
        rowyi = v.m_ybucket[rowyi];

        int end = v.m_ybucket[(x0>>8)+1];

        int[]
        ai = v.m_et;
        
        int oldti = 0;
        int[] aci = v.m_texlibi;
        
        while (rowyi < end)
        {
            // texture on each side of the edge

            int edge = ai[rowyi];
            // Each edge packs its texture, start and step. Edges with the same texture as the
            // previous one are skipped, and oldti starts at 0.
            int ti = aci[Vpolyn.TMAX & (edge>>Vpolyn.TSHIFT)];

            if (oldti != ti)
            {
                // j2 is the edge's position at the strip's left side and j0 at its right, both
                // shifted into the segment's units.
                int yl = (edge & Vpolyn.X0MAX);
                int j2 = yl << 4;
                int j1 = (edge>>Vpolyn.XSTEPSHIFT);
                int j0 = j1 + yl;
                j0 = j0<<4;

                boolean clip = false;

		if (x1 < z1)
		{
		    // Both ends at or below the edge means the segment stays in the earlier texture, so
		    // report it and stop. Ends on opposite sides mean a crossing.
		    if (y0 <= j2 && y1 <= j0)
                    {
                        out[2] = oldti;
                        return false;
                    }
		    clip = (y0 <= j2) != (y1 <= j0);
		}
                else if (x1 > z1)
                {
                    if (y1 <= j2 && y0 <= j0)
                    {
                        if (y1 == j2 && y0 == j0)
                        {
                            out[2] = ti;
                        }
                        else
                        {
                            out[2] = oldti;
                        }
                        return false;
                    }
		    clip = (y1 <= j2) != (y0 <= j0);
                }
                else
                {
                    // A segment lying on the strip's left or right side is tested by its y range
                    // against j2 or j0.
                    if (x1 == bothx)
                    {
                        if (ye2 <= j2)
                        {
                            out[2] = oldti;
                            return false;
                        }
                        clip = ye1 <= j2 && j2 <= ye2;
                    }
                    else
                    {
                        if (ye2 <= j0)
                        {
                            out[2] = oldti;
                            return false;
                        }
                        clip = ye1 <= j0 && j0 <= ye2;
                    }
                }

                if (clip)
                {
                    boolean ret = tLineIntersect2(y0, x1, y1, z1, j2, bothx, j0, width, out);
                    // b swaps the textures so out[2] is the one on the y0 side of the edge. A tie
                    // at one end is settled by the other end, then by direction.
                    boolean b = x1 == bothx
                          ? (y0 == j2
                             ? (j0 == y1
                                ? x1 > z1
                                : j0 < y1)
                             : j2 < y0)
                          : (j0 == y0
                             ? (j2 == y1
                                ? x1 > z1
                                : j2 < y1)
                             : j0 < y0);
                    if (b)
                    {
                        int i = oldti;
                        oldti = ti;
                        ti = i;
                    }
                    out[2] = oldti;
                    out[3] = ti;
                    // ret can be false when tLineIntersect2 rejects a boundary crossing, yet
                    // out[2] and out[3] are still filled.
                    return ret;
                }
                oldti = ti;
            }
            rowyi++;
        }
        // No crossing was found, so out[2] holds the last texture passed.
        out[2] = oldti;
        return false; // no more rows
    }
    
    @Override
    public float tZgetf(float x, float y)
    {
        return tZgetf(x, y, null);
    }
    
    @Override
    public float tZgetf(float x, float y, Xvector n)
    {
        // Corners wrap at 256: s0 is (a,e), s1 is (b,e), s2 is (a,f) and s3 is (b,f). The cell is
        // split along the diagonal from (a,e) to (b,f).
        int ix = (int)x;
        int iy = (int)y;
        float ax = x - ix;
        float ay = y - iy;
        int a = ix&255;
        int e = iy&255;
        int b = (a+1)&255;
        int f = (e+1)&255;

        byte[] z = m_z;
        
        float s0 = (z[(e<<8)+a]&255)*ZMULF;
        float s1 = (z[(e<<8)+b]&255)*ZMULF;
        float s2 = (z[(f<<8)+a]&255)*ZMULF;
        float s3 = (z[(f<<8)+b]&255)*ZMULF;

        float u, v;
	float rx, ry, rz;

        // pick the triangle of the cell that contains the point
        if (ax <= ay)
	{
            // Upper triangle based at s2: u is the rise along x, v the rise toward e, and ay
            // becomes the distance from f.
            u = s3 - s2;
            v = s0 - s2;

            s1 = s2;
            ay = 1 - ay;
            rx = -u;
            ry = +v;
            rz = 1;            
	}
	else
	{
            // Lower triangle based at s1: u rises toward a, so ax becomes the distance from b, and
            // v rises toward f.
            u = s0 - s1;
            v = s3 - s1;
            ax = 1 - ax;

            rx = +u;
            ry = -v;
            rz = 1;            
	}
        if (n != null)
        {
            // The normal is (-dz/dx, -dz/dy, 1), not scaled to unit length.
            n.set(rx, ry, rz);
        }
        // Example: x=0.25, y=0.75 with s0=1, s2=2, s3=3 gives u=1, v=-1 and ay=0.25, so the result
        // is 2.
        return s1 + (u*ax + v*ay);
    }
    
    @Override
    public int tIget(int x, int y)
    {
        // Compares the height one cell over in x and one back in y. Half the difference, made
        // non-positive, is subtracted from 255 and the result kept at 128 or more; a rise of 60
        // gives 225.
        int z0 = tZget(x, y);
        int z3 = tZget(x + WORLDDIM, y - WORLDDIM);

        z3 = (z3 - z0)>>1;
        
        if (z3 > 0)
            z3 = -z3;
        
        int i = FM + z3;
        if (i < 128)
            i = 128;
        
        return i;
    }

    /**
     * Height at a fixed-point position with 8 fractional bits.
     */
    @Override
    public int tZget(int x, int y)
    {
        int xf = x & FM;
        int yf = y & FM;
        int i = ((y >> FB) & FM) * ZDIM + ((x >> FB) & FM);
        // Example: x=0x0A80 (10.5) and y=0x0300 give index 778 and xf=128, so z0 moves halfway
        // toward entry 779.
        int z0 = (m_z[i] & 255) * ZMUL;
        if (xf == 0 && yf == 0)
            return z0;

        // interpolate towards a single neighbour, the next in the same row
        if (xf != 0)
            i = (i & ~FM) | ((i + 1) & FM);
        // With both fractions nonzero the neighbour becomes the diagonal one, weighted by xf only.
        // With only yf set, the entry below is weighted by yf.
        if (yf != 0)
        {
            i += ZDIM;
            if (xf == 0)
                xf = yf;
        }

        // On the last row, i+256 reaches 65536 or more, so z0 is returned without blending.
        if (i < I)
            z0 += ((m_z[i] & 255) * ZMUL - z0) * xf >> FB;

        return z0;
    }
    
    @Override
    public void textureSet(Terrain t, int set)
    {
        // A repeated set does nothing. m_tset starts at 0, which matches the set init registers.
        if (set != m_tset)
        {
            m_tset = set;

            if (set == 0)
            {
                t.tex(TWHITE, "a_white");
                t.tex(TMAGENTA, "a_magenta");
                t.tex(TBLUE, "a_blue");
                t.tex(TRED, "a_red");
                t.texAlias(TGREEN, TWHITE);
                t.tex(TYELLOW, "a_yellow");
                t.tex(TCYAN, "a_cyan");
            }
            else
            {
                // Set 1 and above load b_ textures by slot number, with its own green instead of
                // the white alias.
                t.tex(0, "b_white");
                t.tex(1, "b_magenta");
                t.tex(2, "b_blue");
                t.tex(3, "b_red");
                t.tex(4, "b_green");
                t.tex(5, "b_yellow");
                t.tex(6, "b_cyan");
            }

            // invalidate the cached squares

            for (int i = 49-1; i >= 0; i--)
            {
                // Each existing square among entries 0 to 48 gets grid position -1.
                Tsquare s = t.m_t[i];
                if (s != null)
                {
                    s.m_gx = -1;
                    s.m_gy = -1;
                }
            }
        }
    }
}
