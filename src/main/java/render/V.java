/*
 * Static helpers for the renderer: per-channel RGB blending by a 16-bit fraction, sine and cosine
 * scaled to 16.16 fixed point, console tracing, and shared world constants.
 */
package render;

import x.X;

public class V extends X {
    static final int[] allocInt(int size) {
        return new int[size];
    }

    /**
     * Moves each channel of from toward to by frac/65536 and forces an opaque top byte; equal
     * colours come back unchanged. Example: red 0 to 255 with frac 32768 gives 255*32768>>16 =
     * 127.
     */
    public static final int bilurpRgb(int from, int to, int frac) {
        if (from != to) {
            int fromR = from >> 16 & 255;
            int fromG = from >> 8 & 255;
            int fromB = from & 255;
            from = -16777216
                    + (fromR + (((to >> 16 & 255) - fromR) * frac >> 16) << 16)
                    + (fromG + (((to >> 8 & 255) - fromG) * frac >> 16) << 8)
                    + (fromB + (((to & 255) - fromB) * frac >> 16));
        }
        return from;
    }

    static final void error(String message) {
        trace(message);
    }

    /**
     * The result is scaled by 65536, giving 16.16 fixed point.
     */
    static final int fcos(int angle) {
        return (int) (65536.0f * xCos(angle * 0.005493164f));
    }

    static final int fsin(int angle) {
        return (int) (65536.0f * xSin(angle * 0.005493164f));
    }

    static final void trace(String message) {
        System.out.println(message);
    }

    static final void trace(String message, int value) {
        trace(message + value);
    }

    public static final int BIGNUM = Integer.MAX_VALUE;

    public static final int CTRANSPARENT = 0;

    public static final float FEET = 0.16666667f;

    public static final int FMASK = 65535;

    public static final int WORLDDIM = 256;

    public static final boolean WORLDWRAP = true;
}
