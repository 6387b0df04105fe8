package x;

import altaria.microedition.m3g.Appearance;

/**
* particle column (never drop below 0)
 */
public class XparticleColumn extends Xquads
{
	static final int P_N = 3;
	static final int P_X = 0;
	static final int P_Y = 1;
	static final int P_Z = 2;

	public int m_x, m_y, m_z;	
	
	int m_n;
	int m_radius; //size of the particle
	float m_scale;
	int[] m_xyz; //particle positions
	
	int m_radiusxy; //XY loop size
	int m_heightz; //Z loop size
	int m_dz; //average particle falling speed in fixed point

	public XparticleColumn(int n, Appearance app, int sbits, int radius, int radiusxy, int heightz, int dz)
	{
		xQuadsInit(n, app, null);
		
		m_n = n;
		m_radius = radius;
		m_sbits = sbits;
		
		// Positions are 16.16 and are shifted right by sbits into shorts, so this scale restores
		// units. With sbits 8 the scale is 1/256, and 1.0 (65536 >> 8 = 256) maps back to 1.0.
		m_scale = 1f / 65536f * (1 << sbits);

		// Three ints per particle, in x, y, z order.
		m_xyz = new int[n * P_N];
		
		m_radiusxy = radiusxy;
		m_heightz = heightz;

		initRan(dz);
		initTex();
	}
	
	void initRan(int dz) 
	{ 
		m_dz = dz; //average particle falling speed in fixed point per s
		
		int xyz[] = m_xyz;
		// Particles start spread over the box: x and y in -radiusxy..radiusxy, z in 0..heightz.
		for (int p = (m_n - 1) * P_N ; p >= 0; p -= P_N)
		{
			xyz[p + P_X] = xRanRange(-m_radiusxy, m_radiusxy);
			xyz[p + P_Y] = xRanRange(-m_radiusxy, m_radiusxy);
			xyz[p + P_Z] = xRanRange(0, m_heightz);
		}
	}

	void initTex()
	{
		int t = 0;
		short[] tc = m_texturec;
		// Four s,t pairs per particle, in the same corner order that updateI writes the vertices.
		for (int n = m_n; n-- > 0; )
		{
			//s t
			tc[t++] = 0;
			tc[t++] = 0;

			tc[t++] = 0;
			tc[t++] = 1;

			tc[t++] = 1;
			tc[t++] = 0;

			tc[t++] = 1;
			tc[t++] = 1;
		}
		
		m_texCoords.set(0, m_vertexn, tc);
		m_vb.setTexCoords(0, m_texCoords, 1f, null);
	}
	
	public void reset() 
	{
		m_z = 0;
	}

	@Override
	public void update(float dt) 
	{ 
		updateI(dt, 0, 0, 0); 
	}
	
	
	/** x y z are converted to 16.16 fixed point 
	 * needs 0..1 m_camCos, m_camSin dirs for billboard camera facing
	 */
	public void update(float dt, float x, float y, float z)
	{
		int nx = xF2x(x);
		int ny = xF2x(y);
		int nz = xF2x(z);
		
		// The delta is old minus new, and it is added to every particle, so they shift opposite to
		// the moving point.
		int dx = m_x - nx;
		int dy = m_y - ny;
		int dz = m_z - nz;
		
		//avoid surprise camera jumps after a reset
		if (m_z == 0) dx = dy = dz = 0;
		
		m_x = nx;
		m_y = ny;
		m_z = nz;
		
		setXyz(x, y, z);

		updateI(dt, dx, dy, dz);
	}

	
	void updateI(float dt, int mx, int my, int mz)
	{
		final int sbits = m_sbits;
		
		final int radius = m_radius;
		
		final int camCosF = (int)(m_camCos * radius); //scaled direction with particle radius
		final int camSinF = (int)(m_camSin * radius);

		final short verts[] = m_vertex;

		final int xyz[] = m_xyz;		
		final int radiusxy = m_radiusxy;
		final int heightz = m_heightz;

		// The fall for this frame, from dt converted to 16.16.
		final int dz = mul(xF2x(dt), m_dz); //how much particles should fall
		
		int p = 0;
		
		for (int v = (m_n - 1) * P_N; v >= 0; v -= P_N)
		{
			int x = xyz[v + P_X] + mx;
			int y = xyz[v + P_Y] + my;
			int z = xyz[v + P_Z] + mz + dz;
			
			boolean drawIt = false;
			
			//wrap particles that left the box; only particles inside are drawn
			if (x < - radiusxy)
			{
				// Only one axis is corrected per frame. For example, with radiusxy 10, x = -11
				// becomes 9, and the particle is skipped until it is inside on every axis.
				x += radiusxy << 1;
			}
			else if (x > radiusxy)
			{
				x -= radiusxy << 1;
			}
			else
			if (y < -radiusxy)
			{
				y += radiusxy << 1;
			}
			else if (y > radiusxy)
			{
				y -= radiusxy << 1;
			}
			else
			if (z < 0)
			{
				z += heightz;
			}
			else if (z > heightz)
			{
				z -= heightz;
			}
			else
			{					
				drawIt = true; //you are in box, go on
			}
							
			xyz[v + P_X] = x;
			xyz[v + P_Y] = y;
			xyz[v + P_Z] = z;
			
			if (!drawIt)
			{
				// 12 shorts are 4 vertices of 3 components; zeroing them collapses the quad to a
				// point.
				for (int q = 12; q-- > 0;) verts[p++] = 0; //behind, sort of clipping
			}
			else
			{
				//billboard camera direction
				final short x1 = (short) ((x - camCosF) >> sbits);
				final short y1 = (short) ((y - camSinF) >> sbits);
				
				final short y2 = (short) ((z + radius) >> sbits);
				final short y3 = (short) ((z - radius) >> sbits);
	
				verts[p++] = x1;
				verts[p++] = y1;
				verts[p++] = y2;
				
				verts[p++] = x1;
				verts[p++] = y1;
				verts[p++] = y3;
				
				final short x2 = (short) ((x + camCosF) >> sbits);
				final short y4 = (short) ((y + camSinF) >> sbits);
				
				verts[p++] = x2;
				verts[p++] = y4;
				verts[p++] = y2;
				
				verts[p++] = x2;
				verts[p++] = y4;
				verts[p++] = y3;	
			}
		}

		m_vertexva.set(0, m_vertexn, m_vertex);
		m_vb.setPositions(m_vertexva, m_scale, null);
		m_mesh.setRenderingEnable(true);
	}

}
