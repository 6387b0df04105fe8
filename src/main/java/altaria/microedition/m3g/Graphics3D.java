/*
 * A lazily created singleton that forwards target binding, clearing, camera setup and mesh drawing
 * to X.m_sys. For groups and worlds it starts a walk down the scene graph instead.
 */
package altaria.microedition.m3g;

import javax.microedition.lcdui.Graphics;

import x.X;

public class Graphics3D { static Graphics3D m_instance; float m_alpha;

	public static final int OVERWRITE = 1;

	public static Graphics3D getInstance() {
		if (m_instance == null) { m_instance = new Graphics3D(); }

		return m_instance;
	}

	/**
	 * The Graphics, depth flag and hints are all ignored.
	 */
	public void bindTarget(Graphics g, boolean depth, int hints) { X.m_sys.xRenderBegin(); }
	
	public void clear(Background b) { X.m_sys.xRenderClear(b); }

	public void releaseTarget() { X.m_sys.xRenderEnd(); }

	public void render(Group g, Transform t) { g.render(t, g.m_alpha); }

	public void render(VertexBuffer v, IndexBuffer i, Appearance a, Transform t) { X.m_sys.xRenderMesh(v, i, a, t); }

	/**
	 * Camera setup and clearing are issued first. Then the transform from c.cat(null) is inverted
	 * and passed, together with the world's alpha, as the starting transform of the world's
	 * render.
	 */
	public void render(World w) {
		Camera c = w.getActiveCamera();
		
		setCamera(c, null);
		
		clear(w.getBackground()); 
		
		Transform t = c.cat(null);
		
		t.invert();
		
		w.render(t, w.m_alpha);
	}

	public void setCamera(Camera c, Transform t) { X.m_sys.xRenderCamera(c); }

	public void setLight(int i, Light lt, Transform t) {} // not used

	public void setViewport(int x, int y, int w, int h) {} // not used
}
