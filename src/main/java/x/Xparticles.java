package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.VertexArray;

/**
* particle effects rendered with billboard quads
 */
public class Xparticles extends Xquads
{
	static final boolean FADE	= true;
	
	//properties of a particle
	static final int P_X 		= 0;
	static final int P_Y 		= 1;
	static final int P_Z 		= 2;
	static final int P_DX 		= 3;
	static final int P_DY		= 4;
	static final int P_DZ		= 5;
	static final int P_ARGB		= 6;
	static final int P_N		= 7;

	public int m_i;
	
	int m_x, m_y, m_z;	
	
	public int m_n;
	public int m_radius; //size of the particle
	float m_scale;
	int[] m_xyz; //particle data at positions
	
	int m_velz; //vertical acceleration added to particle speed
	

	VertexArray m_colorsVa;
	byte [] m_colors; //RGBA bytes per vertex
	
	public float m_fadeTime; //time to fade in seconds

	public Xparticles(int n, Appearance app, int sbits, int radius, int velz)
	{
		xQuadsInit(n, app, null);
		
		m_n = n;
		m_radius = radius;
		m_sbits = sbits;
		
		// Same scale rule as the column: 16.16 shifted by sbits into shorts.
		m_scale = 1f / 65536f * (1 << sbits);

		// Seven ints per particle: position, velocity, then packed ARGB.
		m_xyz = new int[n * P_N];

		m_velz = velz;
		
		initTex();

		// One RGBA colour per vertex, four vertices per particle, so 16 bytes per particle.
		m_colorsVa = new VertexArray(n*4, 4, 1);
		m_colors = new byte[n*4 << 2];
		m_vb.setColors(m_colorsVa);
		
		// The fade time grows with the particle count: 30 particles fade in 1 second.
		m_fadeTime = m_n / 30f;
	}

	void initTex()
	{
		int t = 0;
		short[] tc = m_texturec;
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
		m_x = m_y = m_z = 0;
	}
	
	public void set(int p, int x, int y, int z, int dx, int dy, int dz)
	{
		// p is a particle index and must be below m_n.
		p *= P_N;
		
		int xyz[] = m_xyz;
		xyz[p + P_X] = x;
		xyz[p + P_Y] = y;
		xyz[p + P_Z] = z;
		
		xyz[p + P_DX] = dx;
		xyz[p + P_DY] = dy;
		xyz[p + P_DZ] = dz;
	}
	
	//sets the ARGB color of a particle
	public void setColor(int p, int argb)
	{
		m_xyz[P_N * p + P_ARGB] = argb;
	}
	

	@Override
	public void update(float dt) { updateI(dt, 0, 0, 0); }
	
	/** x y z are converted to 16.16 fixed point 
	 * needs 0..1 m_camCos, m_camSin dirs for billboard camera facing
	 */
	public void update(float dt, float x, float y, float z)
	{
		final int nx = xF2x(x);
		final int ny = xF2x(y);
		final int nz = xF2x(z);
		
		// Old minus new position; the delta is added to every particle.
		int dx = m_x - nx;
		int dy = m_y - ny;
		int dz = m_z - nz;
		
		//avoid surprise camera jumps after a reset
		if (m_z == 0) dx = dy = dz = 0;
		
		m_x = nx;
		m_y = ny;
		m_z = nz;
		//end camera check
		
		m_mesh.setTranslation(x, y, z);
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

		//dt in 16.16 fixed point
		final int dtF = (int)(65536f * dt); 
		final int dz = mul(dtF, m_velz); //how much particles should fall
		
		int p = 0; //vertex pos
		int cp = 0; //color pos
		
		byte[] colors = m_colors;
					
		// The alpha lost per frame. With dt 1/30 and a fade time of 1 s, this is 255/30, truncated
		// to 8.
		final int alphaTime = (int)(255f * dt / m_fadeTime);
		
		for (int i = (m_n - 1) * P_N; i >= 0; i -= P_N)
		{
			//gravity
			int dzt = xyz[i + P_DZ] + dz;
			// The velocity is updated before the position, so this frame's gravity already moves
			// the particle.
			int z = xyz[i + P_Z] + mul(dtF, dzt) + mz;
			
			// Below this height, the particle's stored state is not updated and its vertex slots
			// keep their previous contents.
			if (z < -6553600) //skip particles below -100 in 16.16
			{
				p += 12; //skip the particle's vertices
				cp += 16; //and their colours
			}
			else
			{
				xyz[i + P_DZ] = dzt;

				//move particle on direction
				final int x = xyz[i + P_X] + mul(xyz[i + P_DX], dtF) + mx;
				final int y = xyz[i + P_Y] + mul(xyz[i + P_DY], dtF) + my;
				
				xyz[i + P_X] = x;
				xyz[i + P_Y] = y;
				xyz[i + P_Z] = z;
	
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
				
				//fade particle
				int argb = xyz[i + P_ARGB];
				// The colours are written with the alpha from before this frame's fade, so the
				// fade shows one frame later.
				byte a = (byte)(argb>>24);
				byte r = (byte)(argb>>16);
				byte g = (byte)(argb>>8);
				byte b = (byte)argb;
					
				colors[cp++] = r;
				colors[cp++] = g;
				colors[cp++] = b;
				colors[cp++] = a;

				colors[cp++] = r;
				colors[cp++] = g;
				colors[cp++] = b;
				colors[cp++] = a;
						
				colors[cp++] = r;
				colors[cp++] = g;
				colors[cp++] = b;
				colors[cp++] = a;
						
				colors[cp++] = r;
				colors[cp++] = g;
				colors[cp++] = b;
				colors[cp++] = a;
	
				if (FADE)
				{
					int alpha = (a & 0xff) - alphaTime;
					// Clamped so that alpha stays at 0 instead of wrapping into the RGB bits.
					if (alpha < 0) alpha = 0;
					
					xyz[i + P_ARGB] = (alpha<<24) | (argb & 0x00FFFFFF);
				}
			}
		} //end loop
				
		m_vertexva.set(0, m_vertexn, m_vertex);
		m_vb.setPositions(m_vertexva, m_scale, null);
		
		m_colorsVa.set(0, m_vertexn, m_colors);
		m_vb.setColors(m_colorsVa);
		
		m_mesh.setRenderingEnable(true);
	}
}
