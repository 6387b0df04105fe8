/*
 * Holds the program's shared static state and helpers: platform and feature flags, the camera
 * state that Xapp fills in and the visibility tests read, 16.16 fixed-point arithmetic,
 * degree-based trig wrappers, a lagged additive random generator, and image and texture loaders.
 * xRanInit must run before xRan or xRanRange, because it allocates the working buffer. xVisible2d
 * reads m_camPos, m_camSin, m_camCos, m_ctanh and m_czmax, while xVisible reads m_camm, so the
 * camera must be set up before either is called. xResOpen forwards to m_sys, which must be
 * assigned first.
 */
package x;

import java.io.InputStream;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.World;

public class X {
public final static boolean XLIGHTING = true;
public final static boolean XMIDP = false;
public final static boolean XBB = false;
public final static boolean XANDROID = true;
public final static boolean XJGL = false;
public final static boolean XIPHONE = false;
public final static boolean XIPAD = false;
public final static boolean XMAC = false;
public final static boolean XWIN8 = false;
public final static boolean XWP8 = false;
public final static boolean XPLAYBOOK = false;
public final static boolean XNOOK = false;
public final static boolean XSCREENSHOT = false;

// configuration flags
public final static boolean DEBUG = false;
/**
 * Because the expression is false && DEBUG, TRACE stays a compile-time false constant whatever
 * DEBUG is set to.
 */
public final static boolean TRACE = false && DEBUG;
public final static boolean XFAST = true;
public final static boolean XLERP = true;
public final static boolean XADS = false;
public final static boolean XLITE = false;
public final static boolean XTRIAL = false;
public final static boolean XBIG = false;

public static boolean xMusicOff;
public static boolean xSoundOff;
public static boolean xTouch;


public static int m_egen;
public static int m_difficulty;
public static int m_enemies;

// m3g data
public static Group xTrans;
public static World xWorld;
public static Xsys m_sys;
public static boolean m_atv;
public static boolean m_gtv;
public static boolean m_touch;

// constants
public final static double PI = 3.14159265358979323846;
public final static float EPSILON = 0.00000001f;
public final static float R2D = (float)(180/PI); // radians to degrees
public final static float I2F = 1/65536.0f; // integer to float

public static int xDPI;
public final static int FBITS = 16;
public final static int DOT = 101;
public final static int DOTBLACK = 102;
public final static int IMENU = 103;
public final static int BUTTON = 104;
public final static int AMMO = 105;
public final static int FUEL = 106;
public final static int HEALTH = 107;
public final static int TANKS = 108;
public final static int FLAGUKUS = 109;
public final static int FLAGGERMAN = 110;
public final static int FLAGSOVIET = 111;
public final static int RADIUS = 92;
public final static int IWHITE = 93;
public final static int ILEFT = 94, IRIGHT = 95;
public final static int IUP = ILEFT + 2, IDOWN = IUP + 1;
public final static int IFIRE = 98;
public final static int IPLUS = 99, IMINUS = 100;
public final static int CIRCLE = 112;
public final static int I = 1<<FBITS; // 65536
public final static int HBITS = FBITS / 2;

public final static char KEY_LEFT = 1;
public final static char KEY_RIGHT = 2;
public final static char KEY_UP = 3;
public final static char KEY_DOWN = 4;
public final static char KEY_A = 5;
public final static char KEY_B = 6;
public final static char KEY_TOUCH = 7;
public final static char KEY_BACK = 8;
public final static char KEY_RESIZE = 9;
public final static char KEY_DRAG = 10;
public final static char KEY_UNTOUCH = 11;
public final static char KEY_ENTER = 13;

public final static int FOGCOLOR = 0xffffffff;
public final static int FOGNEAR = 120;
public final static int FOGFAR = 128;
public final static boolean FOGON = false;
final static int SINSHIFT = 12;
final static int SINN = 1026;
final static int SIN90 = 1 << 22;
final static int SIN360 = 1 << 24;
/**
 * Works out to 16 + 8 = 24, the same shift used for SIN360.
 */
final static int SINBITS = FBITS + HBITS;
final static boolean SINFLOAT = true;

public final static int SND_ENGINE = 1;
public final static int SND_SHOT = 2;
public final static int SND_SHOT_E = 3;
public final static int SND_TURRET = 4;
static long m_tsound;
// randoms
private final static int RANN = 55;

static int m_sin[];
static int m_ranj;
static int m_rank;
static final short[] m_ranbuf0 = { -4228, 10531, -29657, -9728, 10381, 1961,
		-4158, -17131, 9947, 14843, -23887, 26069, -14744, 31576, -6045, -3502,
		28493, -23453, -5659, 10211, -7443, -29019, 4844, -22045, -21529, -9285,
		-5132, 28677, -30077, -21660, 22131, -10423, -8250, -12863, -972, 3926,
		-30356, -30346, -2180, -27720, -9884, -24698, 13683, -10432, 21406,
		-12017, -10002, 17820, -23241, -12986, -4157, 17851, -10141, 6237,
		8452 };
static short[] m_ranbuf;
public static int xScreenX, xScreenY;
public static int xScreenWidth, xScreenHeight;
public static int xScreenW, xScreenH;
public static float m_camSin;
public static float m_camCos;
public static float m_camHeading;
public static Xvector m_camPos;
public static float m_cfovh; // camera field of view, horizontal (x) angle in degrees
public static float m_ctanh; // tangent, x
public static Xmatrix m_camm;
public static float m_czmin, m_czmax;
public static int xTms;
public static float xTsec;

/**
 * Shifts a left by FBITS inside a long before dividing, so the quotient keeps 16 fractional bits.
 * For example, div(3<<16, 2<<16) gives 98304, which is 1.5. A zero b throws ArithmeticException.
 */
public static final int div(int a, int b) {
	return (int) (((long) a << FBITS) / b);
}

/**
 * Multiplies in a long and shifts right by FBITS to drop the extra fraction. For example,
 * mul(98304, 131072), which is 1.5 × 2, gives 196608, which is 3.0. The cast truncates results
 * that do not fit in an int.
 */
public final static int mul(int a, int b) {
	return (int) (((long) a * b) >> FBITS);
}

public final static float xAbs(float a) {
	return a < 0 ? -a : a;
}

/**
 * Folds the difference into -180..180 with a single correction of 360. For example, a=170 and
 * b=-170 give 340, which becomes -20. Differences beyond ±540 are only partly folded.
 */
public final static float xAdif(float a, float b) {
	float c = a - b;

	if (c < -180)
		c += 360;
	else if (c > 180)
		c -= 360;

	return c;
}

public final static String xAppend(String prefix, int value) {
	StringBuffer sb = new StringBuffer(prefix);
	sb.append(value);

	return sb.toString();
}

public final static float xAsin(float x) {
	return (float) (180 / PI * Math.asin(x));
}

public final static float xAtan2(float y, float x) {
	return (float) (Math.atan2(y, x) * (180 / PI));
}

public static float xCos(float degrees) {
	return (float) Math.cos(degrees * (PI / 180));
}

/**
 * Approximates sqrt(x²+y²) without a square root. It takes absolute values, puts the larger value
 * in y, and weights the two parts. For (3, 4) it gives 0.941246×4 + 0.41×3 ≈ 4.995, against the
 * exact 5.
 */
public final static float xDistApprox(float x, float y) {
	if (x < 0)
		x = -x;

	if (y < 0)
		y = -y;

	if (y < x) {
		float t = x;
		x = y;
		y = t;
	}

	return 0.941246f * y + 0.41f * x;

}

/**
 * Converts to 16.16 by scaling by 65536 and truncating toward zero, so 1.5 becomes 98304.
 */
public final static int xF2x(float a) {
	return (int) (I * a); // f2x
}

public final static short xI2s(int i) {
	return (short) i;
}

/**
 * Takes the first object returned by Loader.load. Any Throwable, including an empty result or a
 * non-Image2D first object, yields null instead of propagating. The filename is recorded on the
 * image when loading succeeds.
 */
public static Image2D xLoadImage(String filename) {
	Image2D image2d;

	try {
		image2d = ((Image2D) Loader.load(filename)[0]);
		if (image2d != null)
			image2d.m_filename = filename;
	} catch (Throwable t) {
		image2d = null;
	}

	return image2d;
}

/**
 * The setFiltering arguments are the mipmap level filter followed by the image filter. filter=true
 * uses nearest mip level with linear texel filtering. filter=false uses the base level only, with
 * nearest texels. A failed image load returns null.
 */
public static Texture2D xLoadTexture(String filename, boolean filter) {
	Image2D image2D = xLoadImage(filename);
	Texture2D result;

	if (image2D == null) {
		result = null;
	} else {
		result = new Texture2D(image2D);

		if (filter) {
			result.setFiltering(Texture2D.FILTER_NEAREST,
					Texture2D.FILTER_LINEAR);
		} else {
			result.setFiltering(Texture2D.FILTER_BASE_LEVEL,
					Texture2D.FILTER_NEAREST);
		}
	}
	return result;
}

/**
 * Both indices step downward and wrap from 0 to RANN-1. xRanInit starts them 31 apart (54 and 23),
 * and that gap never changes. Entry j is added into entry k with 16-bit wraparound, and the result
 * is returned unsigned, in 0..65535. m_ranbuf must already be set by xRanInit.
 */
public static int xRan() {
	if (m_ranj == 0)
		m_ranj = RANN - 1;
	else
		--m_ranj;

	if (m_rank == 0)
		m_rank = RANN - 1;
	else
		--m_rank;

	m_ranbuf[m_rank] += m_ranbuf[m_ranj];

	return m_ranbuf[m_rank] & 0xffff;
}

/**
 * Copies the seed table into a fresh buffer, so the constant table is never altered and each init
 * restarts from the same state. It then discards 0 to 255 outputs, taken from the clock's low
 * byte, so runs differ.
 */
public static void xRanInit() {
	short[] ranbuf = new short[RANN];

	System.arraycopy(m_ranbuf0, 0, ranbuf, 0, RANN);
	m_ranj = 23;
	m_rank = RANN - 1;
	m_ranbuf = ranbuf;
	for (int j = (byte) System.currentTimeMillis() & 0xff; --j >= 0;) {
		xRan();
	}
}

/**
 * Scales a 0..65535 draw into the inclusive range using fixed-point mul. For 1..6, r=0 gives 0 + 1
 * = 1, and r=65535 gives (65535×6)>>16 = 5, plus 1, which is 6.
 */
public static int xRanRange(int min, int max) {
	return mul(X.xRan(), max - min + 1) + min;
}

/**
 * Keeps reading until len bytes have arrived. It returns false if the stream ends early or a read
 * throws. A len of 0 or less returns true without reading.
 */
public static boolean xReadFully(InputStream is, byte[] b, int off, int len) {
	boolean result = false;

	for (; len > 0;) {
		int n;

		try {
			n = is.read(b, off, len);
		} catch (Throwable t) {
			break;
		}

		if (n == -1) {
			break;
		}

		len -= n;
		off += n;
	}
	if (len <= 0)
		result = true;
	return result;
}

public static float xSin(float degrees) {
	return (float) Math.sin(degrees * (PI / 180));
}

public static void xSinInit() {
}

public static float xTan(float degrees) {
	return (float) Math.tan(degrees * (PI / 180));
}

public static void xTrace(String a) {
	System.out.println(a);
}

public static void xTrace(String a, int b) {
	System.out.print(a);
	System.out.print(' ');
	System.out.println(b);
}

public static void xTrace(String a, String b) {
	System.out.print(a);
	System.out.print(' ');
	xTrace(b);
}

public static void xTrace(String a, Throwable b) {
	xTrace(a, b.toString());
}

public InputStream xResOpen(String filename) {
	return m_sys.xResOpen(filename);
}

public InputStream xResOpen(StringBuffer filename) {
	return xResOpen(filename.toString());
}

/**
 * Rotates the offset into camera space using the heading's cos and sin, with z pointing forward.
 * The circle is rejected if it is entirely behind the camera, entirely outside the horizontal view
 * wedge (|x| - r beyond m_ctanh × depth), or entirely past m_czmax. For a camera at the origin
 * with heading 0, point (0, 10) with radius 1 gives x=0 and zr=11, so it is visible.
 */
public static boolean xVisible2d(float gx, float gy, float gr) {
	float dx = gx - m_camPos.m_x;
	float dy = gy - m_camPos.m_y;
	float x = m_camCos * dx + m_camSin * dy;
	float z = -m_camSin * dx + m_camCos * dy;
	float zr = z + gr;

	return !(zr < 0
			|| (x < 0 ? -x : x) - gr > m_ctanh * zr
			|| z - gr > m_czmax);
}

/**
 * Uses m_camm, which xCameraLookAt leaves as the world-to-camera transform. z is negated because
 * the camera looks down -z. The near limit is m_czmin rather than 0, and only the horizontal
 * extent is tested, not the vertical.
 */
public boolean xVisible(float gx, float gy, float gz, float gr) {
	float t[] = m_camm.transform(gx, gy, gz);
	float x = t[0];
	float z = -t[2];
	float zr = z + gr;

	return !(zr < m_czmin
			|| (x < 0 ? -x : x) - gr > m_ctanh * zr
			|| z - gr > m_czmax);
}
}
