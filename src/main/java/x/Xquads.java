package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.PolygonMode;
import altaria.microedition.m3g.TriangleStripArray;

/**
 * A mesh of screen-aligned quads, four vertices each, drawn as one triangle strip.
 */
public
class Xquads
	extends Xmesh
{
	public int m_qx;
	int m_qy;
		// Current X and Y position.
	int m_vi;
		// The next vertex index.
	int m_x0;
	int m_x1;
	int m_y0;
	int m_y1;
		// The pick box, set by setPick.
	float m_tscale;

	public TriangleStripArray m_tsa;


	public
	Xquads()
	{
	}


	public
	Xquads(
		int quads,
		Appearance a,
		TriangleStripArray tsa)
	{
		xQuadsInit(quads, a, tsa);
	}


	public static final
	Appearance apAlpha(
		Appearance a)
	{
		CompositingMode cm = new CompositingMode();

		cm.setBlending(CompositingMode.ALPHA);

		a.setCompositingMode(cm);

		return a;
	}


	public static final
	Appearance apAlphaPre(
		Appearance a)
	{
		CompositingMode cm = new CompositingMode();

		cm.setBlending(CompositingMode.ALPHA_ADD);

		a.setCompositingMode(cm);

		return a;
	}


	public static final
	Appearance apTwoSided()
	{
		Appearance a = new Appearance();

		PolygonMode pm = new PolygonMode();

		pm.setCulling(PolygonMode.CULL_NONE);

		a.setPolygonMode(pm);

		return a;
	}


	static final
	TriangleStripArray tsa(
		int quads)
	{
		// This needs six indices per quad less two. For 2 quads that is 10 indices: 0 1 2 3 3 4 4
		// 5 6 7, where the repeats make degenerate joins. quads must be at least 1, or the array
		// size is negative.
		int count = quads * 6 - 2;
		int[] tsa = new int[count];

		int j = 0;
		int i = 0;

		while (true) {
			tsa[i++] = j++;
			tsa[i++] = j++;
			tsa[i++] = j++;
			tsa[i++] = j;

			if (i == count) {
				// Last quad ended here.
				break;
			}

			tsa[i++] = j++;
			tsa[i++] = j;
		}

		int[] strips = new int[1];
		strips[0] = tsa.length;

		// One strip, the quads joined by degenerate triangles.
		return new TriangleStripArray(tsa, strips);
	}


	public
	void add(
		int u0,
		int v0,
		int u1,
		int v1,
		int dx,
		int dy)
	{
		// Once the buffer is full, further quads are dropped silently.
		if (m_vi != m_vertexn) {
			// Room to add this one.

			int vx = m_qx;
			// m_qy counts down from the top of the screen.
			int vy = xScreenHeight-1-m_qy;

			int i = m_vi;

			setVertex(i++, vx, vy, 0, u0, v0);
			setVertex(i++, vx, vy - dy, 0, u0, v1);
			setVertex(i++, vx + dx, vy, 0, u1, v0);
			setVertex(i++, vx + dx, vy - dy, 0, u1, v1);
			m_vi = i;
			// Successive adds lay quads left to right.
			m_qx += dx;
		}
	}


	// Return the current pos.
	public
	int getPos()
	{
		// There are four vertices per quad, so this is a quad index.
		return m_vi >> 2;
	}


	// Return the current y (see seekXy).
	public
	int getY()
	{
		return m_qy;
	}


	// Seek both buffer pos, x and y.
	public
	void seek(
		int vi,
		int x,
		int y)
	{
		// vi is a quad index, not a vertex index.
		m_vi = vi << 2;
		m_qx = x;
		m_qy = y;
	}


	// Seek x and y.
	public
	void seekXy(
		int x,
		int y)
	{
		m_qx = x;
		m_qy = y;
	}


	// Set this Quads to be pickable. Otherwise (x0,y0), (x1,y1) remain 0.
	public
	void setPick(
		int x0,
		int y0,
		int dx,
		int dy)
	{
		m_x0 = x0;
		m_y0 = y0;
		m_x1 = x0+dx;
		m_y1 = y0+dy;
	}


	// Put this square with dimensions as specified into the vert buffer.
	public
	void square(
		int vi,
		int dx,
		int dy,
		int vz)
	{
		int tx = 0;
		int ty = 0;

		int i = vi;

		// The square spans -dx to dx-1, so dx 8 gives x from -8 to 7. Only the top edge gets depth
		// vz. The texture coords are (0,0), (0,1), (1,0), (1,1).
		setVertex(i++, -dx, dy-1, vz, tx, ty++);
		setVertex(i++, -dx, -dy, 0, tx++, ty--);
		setVertex(i++, dx-1, dy-1, vz, tx, ty++);
		setVertex(i, dx-1, -dy, 0, tx, ty);
	}


	public
	void update(
		float tscale)
	{
		// Clear the positions of the unused vertices.

		short[] vertex = m_vertex;

		// There are three shorts per vertex. Vertices past m_vi are collapsed to the origin so
		// that stale quads vanish.
		int i = m_vi*3;

		for (int j = m_vi; j < m_vertexn; j++) {
			vertex[i++] = 0;
			vertex[i++] = 0;
			vertex[i++] = 0;
		}

		update(tscale, 1f, null);
	}


	public
	void update(
		float tscale,
		float pscale,
		float[] poff)
	{
		// The whole buffers are uploaded, not just the used range.
		m_texCoords.set(0, m_vertexn, m_texturec);

		m_vb.setTexCoords(0, m_texCoords, tscale, null);

		m_vertexva.set(0, m_vertexn, m_vertex);

		m_vb.setPositions(m_vertexva, pscale, poff);

		m_mesh.setRenderingEnable(true);
	}


	public
	void xQuadsInit(
		int quads,
		Appearance a,
		TriangleStripArray tsa)
	{
		if (a == null) {
			a = new Appearance();
		}

		if (tsa == null) {
			tsa = tsa(quads);
		}

		xMeshInit(quads * 4, tsa, a);
	}

}
