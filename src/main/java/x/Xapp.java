/*
 * Drives rendering and frame timing on top of X's shared state. The constructor sets default
 * camera values, and xLoad installs a loaded World and its active camera. xCameraLookAt builds the
 * camera matrix that xPick and xVisible read. xRender recomputes the projection whenever
 * m_sizeChanged is set, draws the world and then the sprite overlay, and paces itself through
 * xWait, which updates xTms and xTsec for the fade loops and other callers. Preferences are kept
 * as record 1 of a record store.
 */
package x;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Graphics3D;
import altaria.microedition.m3g.Loader;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Object3D;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.Transformable;
import altaria.microedition.m3g.VertexBuffer;
import altaria.microedition.m3g.World;

public class Xapp extends X implements Runnable {
public static final boolean FPS = false;
public static boolean m_applet;
final static int MSPERFRAME = 16; // 60 fps

public Background m_bkg;
Graphics3D m_g3d;
public Camera xCamera;
public Xcanvas m_canvas;
public int m_fpsElapsed, m_fpsFrames;
public boolean m_pause;
Camera m_spriteCamera;
public Xvector m_lx = new Xvector(), m_ly = new Xvector(),
		m_lz = new Xvector();
public Xsprites m_sprites;
public boolean m_stop;
public int m_m3gVersion;
Transform m_spriteTransform;
float m_cfov = 45;
/**
 * Starts true so that the first xRender computes the screen size and projection.
 */
public boolean m_sizeChanged = true;
public float m_camPitch;
Xquads m_fps;
public Object3D m_objects[];
/**
 * Timestamp of the end of the previous frame, which xWait uses to measure frame time.
 */
long m_t0 = System.currentTimeMillis();

public Xapp() {
	m_camm = new Xmatrix();
	m_camHeading = 0;
	m_camCos = 1;
	m_camSin = 0;
	m_camPos = new Xvector();
	m_cfov = 45;
	m_czmin = 1;
	m_czmax = 1000;
	m_g3d = Graphics3D.getInstance();
}

/**
 * Sine and cosine are recomputed only when the normalized heading actually changes.
 */
public static void xCameraHeadingSet(float heading) {
	// Wraps the heading into -180..180 first, so equal headings compare equal. For example, 540
	// becomes 180 and stays there.
	while (heading < -180)
		heading += 360;
	while (heading > 180)
		heading -= 360;
	if (heading != m_camHeading) {
		m_camHeading = heading;
		m_camSin = xSin(heading);
		m_camCos = xCos(heading);
	}
}

/**
 * Halves every short vertex coordinate and doubles the buffer scale, so rendered positions keep
 * the same size. An arithmetic shift drops the low bit of odd values, and each additional call
 * halves the coordinates again.
 */
public static void xMeshFix(Mesh m) {
	VertexBuffer vb = m.m_vb;
	short vertices[] = vb.m_verts.m_short;

	if (vertices != null) {
		for (int iv = vertices.length; --iv >= 0;) {
			vertices[iv] >>= 1;
		}

		vb.m_vscale *= 2;
	}
}

/**
 * Opens the store without creating it, so a missing store returns false. It succeeds only when
 * record 1's length exactly equals buf.length.
 */
public static boolean xPrefsRead(String rms, byte[] buf) {
	boolean result;

	try {
		RecordStore rs = RecordStore.openRecordStore(rms, false);
		int len = rs.getRecord(1, buf, 0);
		rs.closeRecordStore();
		result = len == buf.length;
	} catch (RecordStoreException e) {
		result = false;
	}
	return result;
}

/**
 * Creates the store if needed. The first write adds a record, and later writes overwrite record 1.
 */
public static boolean xPrefsWrite(String rms, byte[] buf) {
	boolean result;

	try {
		RecordStore rs = RecordStore.openRecordStore(rms, true);

		if (rs.getNumRecords() == 0) {
			rs.addRecord(buf, 0, buf.length);
		} else {
			rs.setRecord(1, buf, 0, buf.length);
		}
		rs.closeRecordStore();
		result = true;
	} catch (RecordStoreException e) {
		result = false;
	}

	return result;
}

public void run() {
}

public void xBackgroundColor(int color) {
	if (m_bkg == null)
		m_bkg = new Background();
	m_bkg.setColor(color);
}

/**
 * Sets m_sizeChanged so that the next xRender rebuilds both perspectives with the new values.
 */
public void xCameraFovZminZmax(float cfov, float zmin, float zmax) {
	m_cfov = cfov;
	m_czmin = zmin;
	m_czmax = zmax;
	m_sizeChanged = true;
}

/**
 * The forward vector runs from m_camPos to the target. The side vector is forward crossed with
 * world +z, so +z is up, and up is side crossed with forward. Forward is negated because the
 * camera looks down -z. The camera receives the matrix first, and m_t is then inverted in place,
 * so m_camm maps world to camera for xPick and xVisible.
 */
public void xCameraLookAt(float x, float y, float z) {
	Xmatrix m = m_camm;

	m.setIdentity();
	m_lz.set(x - m_camPos.m_x, y - m_camPos.m_y, z - m_camPos.m_z);
	m_lz.normalize();
	m_lx.set(0, 0, 1);
	m_lx.crossProduct(m_lz, m_lx);
	m_ly.crossProduct(m_lx, m_lz);
	m_lz.negate();
	m.setVector(0, m_lx);
	m.setVector(1, m_ly);
	m.setVector(2, m_lz);
	m.setVector(3, m_camPos);
	m.set();
	xCamera.setTransform(m.m_t);
	m.m_t.invertFast();
}

public void xExit() {
	m_stop = true;
}

public void xFadeIn(Node n) {
	xFadeIn(n, 2.0f);
}

/**
 * Alpha rises by f per second of frame time, so f=2 completes in 0.5 s. The loop stops early when
 * xRender returns false after xExit.
 */
public void xFadeIn(Node n, float f) {
	float alpha = 0;

	do {
		alpha += xTsec * f;
		if (alpha > 1)
			alpha = 1;
		n.setAlphaFactor(alpha);
	} while (xRender() && alpha < 1);
}

/**
 * Fades at a fixed rate of 2 per second, taking 0.5 s, and stops early when xRender returns false.
 */
public void xFadeOut(Node n) {
	float alpha = 1;

	do {
		alpha -= 2 * xTsec;
		if (alpha < 0)
			alpha = 0;
		n.setAlphaFactor(alpha);
	} while (xRender() && alpha > 0);
}

/**
 * Expects the first loaded object to be a World. It sets the shared xWorld and xCamera, and on an
 * IOException it leaves both unchanged and returns null.
 */
public World xLoad(String filename) {
	try {
		m_objects = Loader.load(filename);
	} catch (IOException e) {
		xTrace("xLoad error");
		return null;
	}
	xWorld = (World) m_objects[0];
	xCamera = xWorld.getActiveCamera();

	return xWorld;
}

/**
 * Projects the camera-space point by dividing by depth and m_ctanh, so the edge of the horizontal
 * view maps to ±sx pixels. y uses the same sx scale and is flipped for screen rows. For example,
 * at width 320 with tx×s = 0.5, the screen x is 240. The hit test is a square of half-size r, not
 * a circle.
 */
public boolean xPick(float px, float py, float pz, int x, int y, int r) {
	float t[] = m_camm.transform(px, py, pz);

	float tx = t[0];
	float ty = t[1];
	float s = 1 / -t[2] / m_ctanh;
	int sx = xScreenWidth >> 1;
	int sy = xScreenHeight >> 1;
	int tx2 = (sx + (int) (sx * (tx * s))) - x;
	int ty2 = (sy - (int) (sx * (ty * s))) - y;
	return (-r < tx2 && tx2 < r) && (-r < ty2 && ty2 < r);
}

public boolean xPick(Transformable n, int x, int y, int r) {
	// Uses m_camm's scratch array, so the translation is only valid until its next use.
	float t[] = m_camm.getTempv();

	n.getTranslation(t);

	return xPick(t[0], t[1], t[2], x, y, r);
}

public void xPrefsSave() {
}

public boolean xRender() {
	// On a resize, waits for a non-zero canvas size. If a fixed xScreenW × xScreenH fits, it is
	// centred and the border is cleared to black. Otherwise the whole canvas is used.
	if (m_sizeChanged) {
		for (;;) {
			xScreenWidth = m_canvas.getWidth();
			xScreenHeight = m_canvas.getHeight();
			if (xScreenWidth == 0 || xScreenHeight == 0) {
				// canvas not laid out yet
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				continue;
			}
			if (xScreenW == 0 || xScreenW > xScreenWidth
					|| xScreenH > xScreenHeight) {
				xScreenX = xScreenY = 0;
				break;
			}
			xScreenX = (xScreenWidth - xScreenW) >> 1;
			xScreenY = (xScreenHeight - xScreenH) >> 1;
			Graphics g = m_canvas.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, xScreenWidth, xScreenHeight);
			xScreenWidth = xScreenW;
			xScreenHeight = xScreenH;
			break;
		}
		float cfovv = m_cfov;
		float tanv = xTan(0.5f * cfovv);
		float sxh = xScreenWidth >> 1;
		float syh = xScreenHeight >> 1;

		// For example, a 45° vertical angle on 480×320 gives tan 22.5° ≈ 0.414. Then atan2(240,
		// 160/0.414 ≈ 386) ≈ 31.8°, so m_cfovh ≈ 63.7°.
		if (xScreenWidth >= xScreenHeight) {
			// m_cfov is the vertical angle; derive the horizontal one
			float angleh = xAtan2(sxh, syh / tanv);

			m_ctanh = xTan(angleh);
			m_cfovh = 2 * angleh;
		} else {
			// m_cfov is the horizontal angle; derive the vertical one
			m_cfovh = cfovv;
			cfovv = 2 * xAtan2(syh, sxh / tanv);
			m_ctanh = tanv;
		}

		float aspect = sxh / syh;
		if (xCamera != null)
			xCamera.setPerspective(cfovv, aspect, m_czmin, m_czmax);

		Xevent.xEventAdd(KEY_RESIZE, true, 0, 0, 0, 0);
		m_sizeChanged = false;
		if (m_sprites != null) {
			if (m_spriteCamera == null) {
				m_spriteCamera = new Camera();
				m_spriteTransform = new Transform();
			}
			// At distance sd, one unit equals one pixel. The translation puts sprite coordinate
			// (0,0) at the lower-left corner of the view, and the far plane of 20 + sd leaves
			// depth margin.
			float sd = sxh / m_ctanh;

			m_spriteCamera.setPerspective(cfovv, aspect, 1, 20 + sd);
			m_spriteTransform.setIdentity();
			m_spriteTransform.postTranslate(-sxh, -syh, -sd);
		}
	}

	// Requests antialiasing only when m_m3gVersion is above 100.
	boolean antialias = m_m3gVersion > 100;
	m_g3d.bindTarget(m_canvas.getGraphics(), true,
			antialias ? 1 : 0);
	if (xScreenW != 0)
		m_g3d.setViewport(xScreenX, xScreenY, xScreenWidth, xScreenHeight);
	if (xWorld != null && xWorld.isRenderingEnabled()) {
		m_g3d.render(xWorld);
	} else {
		m_g3d.clear(m_bkg);
	}

	if (m_sprites != null) {
		m_g3d.setCamera(m_spriteCamera, null);
		m_g3d.render(m_sprites.m_group, m_spriteTransform);
	}

	m_g3d.releaseTarget();
	m_canvas.flushGraphics();

	boolean eof = xWait(MSPERFRAME);

	// Frames of 1000 ms or longer are left out of the FPS totals.
	if (xTms < 1000) {
		m_fpsFrames++;
		m_fpsElapsed += xTms;
	}

	return eof;
}

/**
 * While paused, saves preferences once and polls every 100 ms, then resets m_t0 so the pause is
 * not counted. Otherwise it sleeps whatever is left of tms. For example, a 10 ms frame waits 6 ms,
 * giving xTsec ≈ 0.016. xTsec is capped at 0.125 so that a stall cannot cause a large time step.
 * The method returns false once xExit has set m_stop.
 */
public boolean xWait(int tms) {
	if (m_pause) {
		xPrefsSave();
		while (m_pause) {
			m_sys.xWait(100);
		}
		m_t0 = m_sys.xTimeMs();
	}

	long tms2 = m_sys.xTimeMs();

	xTms = (int) (tms2 - m_t0);
	int mswait = tms - xTms;
	if (mswait > 0 && !m_stop) {
		m_sys.xWait(mswait);
		tms2 = m_sys.xTimeMs();
		xTms = (int) (tms2 - m_t0);
	} else {
		Thread.yield();
	}
	m_t0 = tms2;
	xTsec = xTms * 0.001f;
	if (xTsec > 0.125f)
		xTsec = 0.125f;
	return !m_stop;
}
}
