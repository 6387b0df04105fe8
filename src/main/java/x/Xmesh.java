/*
 * Wraps a Mesh with a vertex buffer and short arrays for positions and texture coordinates.
 * xMeshInit, run directly or by the three-argument constructor, allocates the arrays and the mesh,
 * so it must come before setVertex, setAlpha or link.
 */
package x;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.TriangleStripArray;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

/*
 * Generic mesh class.
 */
public class Xmesh extends X {
  public Mesh m_mesh;
  public VertexArray m_texCoords;
  public VertexArray m_vertexva;
  public VertexBuffer m_vb;
  public Appearance m_appearance;
  public int m_sbits;
  public int m_vertexn;
  public short[] m_texturec;
  public short[] m_vertex;

  public Xmesh() {}
  public Xmesh(int vertexn, TriangleStripArray tsa, Appearance appearance) {
    xMeshInit(vertexn, tsa, appearance);
  }

  /*
   * add mesh to the world
   */
  public void link() { xWorld.addChild(m_mesh); }

  /*
   * disable mesh
   */
  public void off() { m_mesh.setRenderingEnable(false); }

  // m_mesh alpha setter
  final public void setAlpha(float alpha) { m_mesh.setAlphaFactor(alpha); }

  // set vertex (x,y,z) and (u,v) (as fixed values)
  public void setVertex(int i, int x, int y, int z, int u, int v) {
    int j = i * 3;
    // Vertex i uses slots 3i to 3i+2 here and 2i to 2i+1 of the texture array; positions are
    // shifted right by m_sbits first, so x=256 with m_sbits 4 starts from 16.
    m_vertex[j++] = xI2s(x >> m_sbits);
    m_vertex[j++] = xI2s(y >> m_sbits);
    m_vertex[j] = xI2s(z >> m_sbits);
    int k = i << 1;
    // u and v are cast to short, keeping only their low 16 bits.
    m_texturec[k] = (short)u;
    m_texturec[k + 1] = (short)v;
  }

  // set xyz with float values
  public void setXyz(float x, float y, float z) { m_mesh.setTranslation(x, y, z); }

  // init mesh
  public void xMeshInit(int vertexn, TriangleStripArray tsa, Appearance appearance) {
    m_vertexn = vertexn;
    m_appearance = appearance;
    m_vb = new VertexBuffer();
    m_vertex = new short[vertexn * 3];
    // Three components of 2 bytes each, matching the short position array; the texture array below
    // uses two.
    m_vertexva = new VertexArray(vertexn, 3, 2);
    m_mesh = new Mesh(m_vb, tsa, appearance);

    // texturec
    m_texturec = new short[vertexn * 2];
    m_texCoords = new VertexArray(vertexn, 2, 2);
  }
}
