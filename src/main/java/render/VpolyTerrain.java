/*
 * Turns a world stored as per-row sorted edge lists (m_et, bucketed by m_ybucket) into 3-byte RGB
 * images and a smoothed height map. makeHeight fills each row of the 256x256 byte cache with the
 * m_color value of the region left of each edge, then blurs it. getHeight samples that cache
 * bilinearly, and getLighting shades a texel by the local height drop. draw blends 64x64 textures
 * across each edge by pixel coverage, while drawS picks one texture per run through getXy2 with no
 * blending. Both drawing paths read m_zcache and m_zout, which makeHeight fills.
 */
package render;

public class VpolyTerrain extends Vpolyn {
    /**
     * Scales each channel by 1 + light/65536 after clamping light to ±32768, so brightness changes
     * by at most half; the result carries no alpha byte. Example: red 200 with light 32768 gives
     * 200 + 100 = 300, clamped to 255.
     */
    static int shade(int rgb3, int light) {
        if (light < -32768)
            light = -32768;
        else if (light > 32768)
            light = 32768;

        int r = rgb3 >> 16 & 255;
        r += r * light >> 16;
        if (r < 0)
            r = 0;
        else if (r > 255)
            r = 255;

        int g = rgb3 >> 8 & 255;
        g += g * light >> 16;
        if (g < 0)
            g = 0;
        else if (g > 255)
            g = 255;

        int b = rgb3 & 255;
        b += b * light >> 16;
        if (b < 0)
            b = 0;
        else if (b > 255)
            b = 255;

        return r << 16 | g << 8 | b;
    }

    /**
     * blur2 transposes as it blurs, so the first pass smooths rows into tmp and the second smooths
     * the former columns back into data in the original orientation.
     */
    void blur(byte[] data, byte[] tmp, int shift) {
        blur2(tmp, data, 256, 256, shift);
        blur2(data, tmp, 256, 256, shift);
    }

    // Blurs each row of src with a 1-2-1 kernel and writes it transposed into dst
    void blur2(byte[] dst, byte[] src, int x, int y, int shift) {
        int round = 1 << shift - 1;
        int xy0 = 0;
        for (int xx = 0; xx < y; xx++) {
            int last1 = src[xy0] & 255;
            int last2 = src[xy0 + 1] & 255;
            // The first pixel counts itself three times and its neighbour once; every weight set
            // sums to four, so >>2 keeps the range 0..255.
            dst[xx] = (byte) (last1 + (last1 << 1) + last2 >> 2);
            // dst has rows of length y, so stepping xy by y walks down column xx.
            int xy = xx + y;
            int xy2 = xy0 + x - 1;
            for (int xy1 = xy0 + 1; xy1 < xy2; xy1++) {
                int next = src[xy1 + 1] & 255;
                dst[xy] = (byte) (last1 + (last2 << 1) + next >> 2);
                last1 = last2;
                last2 = next;
                xy += y;
            }

            int end = src[xy2] & 255;
            dst[xy] = (byte) (last2 + (end + (end << 1)) >> 2);
            xy0 += x;
        }
    }

    @Override
    public void draw(byte[] data, int width, int height, int x0, int y0, int x1, int y1, int xStart, int scanline,
                     int stepWidth) {
        // This is the inverse of the pixel width stepWidth, used to turn a world span into a
        // fraction of a pixel.
        int cxinc = div(65536, stepWidth);
        // Output is 3 bytes per pixel, and stride skips the rest of each row.
        int z = (y0 * width + x0) * 3;
        int stride = (width - (x1 - x0)) * 3;
        int[] edges = m_et;
        // Each texture is 4096 ints (64 by 64), so a library index times 4096 is its start in
        // m_textures.
        int tt0 = m_texlibi[0] * 4096;
        int[] nt = m_textures;
        for (; y0 < y1; y0++) {
            // cx is the fraction of the current world row; scaled by an edge's slope it shifts the
            // edge's x to this row position, since edge x in 1/16 cells shifted left 12 is in
            // 16.16 units.
            int cx = scanline & 65535;
            int xAccum = xStart;
            int row = scanline >> 16;
            int cyi0 = m_ybucket[row];
            int cyi1 = m_ybucket[row + 1];
            int tt_render = tt0 + (y0 & 63) * 64;
            int lastSample = nt[tt_render];
            int i;
            // Edges for world row scanline>>16 lie between m_ybucket[row] and m_ybucket[row+1].
            // Each packs x in 1/16 cells in bits 0-12, a texture index in bits 13-18 and a signed
            // slope from bit 19.
            for (i = x0; cyi0 < cyi1 && i < x1; cyi0++) {
                int edge = edges[cyi0];
                int ti = edge >> XSTEPSHIFT;
                int cx0 = ((edge & X0MAX) << 12) + (ti * cx >> 4);
                int dcx = ti * stepWidth >> 4;
                int cx1 = cx0 + dcx;
                // A negative slope puts cx1 left of cx0; swapping keeps cx0 the left end of the
                // span the edge sweeps in one step.
                if (cx1 < cx0) {
                    int tmp = cx0;
                    cx0 = cx1;
                    cx1 = tmp;
                    dcx = -dcx;
                }

                for (; i < x1 && xAccum + stepWidth < cx0; i++) {
                    int txy = (i & 63) + tt_render;
                    int tc0 = getLighting(xAccum, scanline, nt[txy]);
                    data[z++] = (byte) (tc0 >> 16);
                    data[z++] = (byte) (tc0 >> 8);
                    data[z++] = (byte) tc0;
                    xAccum += stepWidth;
                }

                // it is the texture right of this edge; ttt becomes the current texture once the
                // edge is passed.
                int it = edge >> TSHIFT & TMAX;
                int ttt = m_texlibi[it] * 4096 + (y0 & 63) * 64;
                int txy = (i & 63) + ttt;
                int t = getLighting(xAccum, scanline, nt[txy]);
                // A vertical edge has dcx of zero, so a fixed value replaces the division.
                int d2 = dcx == 0 ? 65536 : div(stepWidth, dcx);
                // Blend across the edge by the covered fraction of each pixel
                while (xAccum < cx1 && i < x1) {
                    int m;
                    // m is the right texture's weight in 0..65536: a span inside one pixel uses
                    // its midpoint, the pixel holding the span start uses triangle area
                    // d1*d1*d2/2, pixels inside the span grow linearly, and the pixel holding the
                    // end subtracts the remaining triangle.
                    if (xAccum < cx0) {
                        if (cx1 < xAccum + stepWidth) {
                            m = mul((cx0 + cx1 >> 1) - xAccum, cxinc);
                        } else {
                            int d1 = xAccum + stepWidth - cx0;
                            int d4 = mul(d1, mul(d1, d2)) >> 1;
                            m = mul(d4, cxinc);
                        }
                    } else if (xAccum + stepWidth < cx1) {
                        m = mul(mul(xAccum - cx0 + (stepWidth >> 1), d2), cxinc);
                    } else {
                        int d1 = cx1 - xAccum;
                        int d4 = mul(d1, mul(d1, d2)) >> 1;
                        m = 65536 - mul(d4, cxinc);
                    }

                    int c0 = getLighting(xAccum, scanline, nt[(i & 63) + tt_render]);
                    c0 = bilurpRgb(c0, t, m);
                    data[z++] = (byte) (c0 >> 16);
                    data[z++] = (byte) (c0 >> 8);
                    data[z++] = (byte) c0;
                    xAccum += stepWidth;
                    i++;
                    txy = (i & 63) + ttt;
                    t = getLighting(xAccum, scanline, nt[txy]);
                }

                tt_render = ttt;
            }

            // Pixels after the last edge use whichever texture the last edge left in tt_render.
            for (; i < x1; i++) {
                int txy = (i & 63) + tt_render;
                int c0 = getLighting(xAccum, scanline, nt[txy]);
                data[z++] = (byte) (c0 >> 16);
                data[z++] = (byte) (c0 >> 8);
                data[z++] = (byte) c0;
                xAccum += stepWidth;
            }

            // Rows step by the same stepWidth as columns.
            scanline += stepWidth;
            z += stride;
        }
    }

    public void drawS(byte[] data, int width, int height, int x0, int y0, int x1, int y1, int xStart, int scanline,
                      int stepWidth) {
        int z = (y0 * width + x0) * 3;
        int stride = (width - (x1 - x0)) * 3;
        int[] nt = m_textures;
        int ttt = 0;
        for (; y0 < y1; y0++) {
            int txylo = (y0 & 63) * 64;
            int xAccum = xStart;
            // This is below any xAccum>>12, so the first pixel always looks up a texture. That
            // texture is kept until xAccum>>12 reaches m_cachex1, read after getXy2.
            int cxt = -2147483647;
            int i = x0;
            while (i < x1) {
                if (xAccum >> 12 >= cxt) {
                    int tt = getXy2(xAccum, scanline);
                    ttt = m_texlibi[tt] * 4096;
                    cxt = m_cachex1;
                }

                int txy = ttt + txylo + (i & 63);
                int tt = getLighting(xAccum, scanline, nt[txy]);
                data[z++] = (byte) (tt >> 16);
                data[z++] = (byte) (tt >> 8);
                data[z++] = (byte) tt;
                xAccum += stepWidth;
                i++;
            }

            z += stride;
            scanline += stepWidth;
        }
    }

    // Bilinear interpolation of the height cache, result has a 12-bit fraction
    public final int getHeight(int x, int z) {
        // x and z are 16.16 world positions. Only cells 0..254 on each axis are sampled, so the +1
        // and +256 neighbours stay inside the 256-wide cache; anything else gets m_zout.
        int x16 = x >> 16;
        int z16 = z >> 16;
        int ca;
        if (x16 >= 0 && x16 < 255 && z16 >= 0 && z16 < 255) {
            int xy = (z16 << 8 | x16);
            int c0 = m_zcache[xy];
            int c1 = m_zcache[xy + 1];
            int c2 = m_zcache[xy + 256];
            int c3 = m_zcache[xy + 257];
            if (c0 == c1) {
                ca = (c0 & 255) << 12;
                if (c1 == c2 && c1 == c3)
                    return ca;
            } else {
                int c01 = c0 & 255;
                // x >> 4 & 4095 is the top 12 bits of the x fraction. Example: corners 10 and 20
                // at x fraction 0x8000 give (10 << 12) + 10 * 2048 = 15 << 12.
                ca = (c01 << 12) + ((c1 & 255) - c01) * (x >> 4 & 4095);
            }

            int cb;
            if (c2 != c3) {
                int c23 = c2 & 255;
                cb = (c23 << 12) + ((c3 & 255) - c23) * (x >> 4 & 4095);
            } else {
                cb = (c2 & 255) << 12;
            }

            if (ca != cb)
                ca += (cb - ca) * (z >> 4 & 4095) >> 12;
        } else {
            ca = m_zout;
        }
        return ca;
    }

    /**
     * Light is half the height drop from (x, z) to one cell further in both x and z, so ground
     * falling that way brightens and rising ground darkens; a one-unit drop gives 4096 >> 1 =
     * 2048. Level ground returns t untouched.
     */
    final int getLighting(int x, int z, int t) {
        int ca = getHeight(x, z);
        int cb = getHeight(x + 65536, 65536 + z);
        int c0 = ca - cb >> 1;
        return c0 != 0 ? shade(t, c0) : t;
    }

    @Override
    public int getTexture(int xq, int yq) {
        int xy = getXy(xq, yq);
        return m_texlibi[xy];
    }

    public void makeHeight() {
        byte[] z = m_zcache;
        if (z == null)
            z = new byte[256 * 256];

        byte n = (byte) m_color[0];
        int xy = 0;
        int fptr = m_ybucket[0];
        int[] edges = m_et;
        int y = 1;
        for (int lim = 256 << EYBITS; y <= lim; y++) {
            int lim2 = m_ybucket[y];
            int x = 0;
            byte nn = n;

            // Edge x is in 1/16 cells, so >> 4 gives the whole cell where the next region starts;
            // cells up to it take the current height, then the edge's region colour applies. Each
            // row restarts from m_color[0].
            for (; fptr < lim2; fptr++) {
                int i = edges[fptr];
                int s = (i & X0MAX) >> 4;
                for (; x < s; x++) {
                    z[xy++] = nn;
                }

                nn = (byte) m_color[i >> TSHIFT & TMAX];
            }

            for (; x < 256; x++) {
                z[xy++] = nn;
            }
        }

        // Two blur calls give four blur2 passes, two along each axis, and leave the result in z.
        byte[] tmp = new byte[256 * 256];
        blur(z, tmp, 2);
        blur(z, tmp, 2);
        m_zcache = z;
        // Heights outside the cache use cell (0, 0) in the same 12-bit fraction format as
        // getHeight.
        m_zout = (z[0] & 255) << 12;
    }

    public void setFrictionRestitution(int index, int friction, int restitution) {
        m_friction[index] = friction;
        m_restitution[index] = restitution;
    }

    @Override
    void setNcolors(int n) {
        super.setNcolors(n);
        // Each call replaces both arrays, so values stored before a later setNcolors are lost, and
        // indices must stay below n.
        m_friction = new int[n];
        m_restitution = new int[n];
    }

    public static final int WORLDBITS = 8;

    public static final int WORLDDIM = 256;

    public static final int WORLDDIMF = 16777216;

    static final int ZCBITS = 8;

    static final int ZCDBITS = 3;

    static final int ZCDIA = 8;

    static final int ZCDIM = 256;

    static final int ZCFRAC = 16;

    static final int ZCSIZE = 256 * 256;

    static final int ZHI = 4096;

    static final int ZCR = 0;

    static final int ZHMASK = ZHI - 1;

    static final int ZHS = 12;

    static final int ZL = 65536;

    public int[] m_textures;

    public byte[] m_zcache;

    int m_zout;

    static final boolean HDOUBLE4 = true;

    static final int LIGHTMAX = 32768;

    static final int LIGHTMIN = -32768;

    static final int LIGHTSHIFT = 1;

    static final boolean SMOOTH_SHADING = false;

    static final int TEXBITS = 6;

    static final int TEXDIM = 64;

    static final int TEXFRACMASK = 65535;

    static final int TEXMASK = 64 - 1;

    static final int TEXSHIFT = 16;

    static final int TEXSIZE = 4096;

    int[] m_friction;

    int[] m_restitution;
}
