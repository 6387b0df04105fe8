/*
 * Collects the position, normal, colour and texture-coordinate arrays of a mesh, the scale and
 * bias that map stored values to coordinates, and a default colour. The setters only store
 * references. shortToFloat later turns padded short positions into floats with that scale and
 * bias, then resets them to identity.
 */
package altaria.microedition.m3g;

import java.nio.FloatBuffer;

public class VertexBuffer extends Object3D {
  /**
   * This is a shallow copy: arrays and bias arrays are shared, and the copy keeps the default
   * white colour rather than this one.
   */
  public VertexBuffer dupe() {
    VertexBuffer vb = new VertexBuffer();
    vb.m_colors = m_colors;
    vb.m_normals = m_normals;
    vb.m_tcoords = m_tcoords;
    vb.m_tscale = m_tscale;
    vb.m_tbias = m_tbias;
    vb.m_verts = m_verts;
    vb.m_vscale = m_vscale;
    vb.m_vbias = m_vbias;
    return vb;
  }

  float m_a = 1;
  float m_r = 1;
  float m_g = 1;
  float m_b = 1;

  VertexArray m_colors;
  VertexArray m_normals;
  VertexArray m_tcoords;
  float m_tscale;
  public float[] m_tbias;
  public VertexArray m_verts;
  public float m_vscale;
  public float[] m_vbias;

  public VertexArray getNormals() {
    return m_normals;
  }
  /**
   * The bias argument is not read; the positions are returned as stored.
   */
  public VertexArray getPositions(float[] bias) {
    return m_verts;
  }
  public void setColors(VertexArray colors) {
    this.m_colors = colors;
  }
  public void setDefaultColor(int color) {
    // The colour is packed ARGB, and each byte is scaled to 0..1; e.g. 0x80FF0000 gives alpha
    // about 0.502 and red 1.
    m_a = ((color >> 24) & 0xff)/255f;
    m_r = ((color >> 16) & 0xff)/255f;
    m_g = ((color >> 8) & 0xff)/255f;
    m_b = (color & 0xff)/255f;
  }
  public void setNormals(VertexArray normals) {
    this.m_normals = normals;
  }
  public void setPositions(VertexArray positions, float scale, float[] bias) {
    this.m_verts = positions;
    m_vscale = scale;
    m_vbias = bias;
  }
  public void setTexCoords(int index, VertexArray texcoords, float scale, float[] bias) {
    // index is ignored, so each call replaces the single texture-coordinate slot.
    this.m_tcoords = texcoords;
    m_tscale = scale;
    m_tbias = bias;
  }
  public void shortToFloat() {
    VertexArray p = m_verts;
    float[] bias = m_vbias;
    float scale = m_vscale;
    // This requires positions in the padded four-short layout that VertexArray builds for
    // three-component short data.
    short[] s = p.m_short;
    // the shorts are padded to four per vertex, the floats are three
    int n = p.m_numVertices*3;
    float[] f = new float[n];
    for (int i = 0, j = 0; i < n; i += 3, j += 4) {
      // Example: bias 10, scale 0.5 and short 4 give 12.
      f[i] = bias[0] + s[j]*scale;
      f[i+1] = bias[1] + s[j+1]*scale;
      f[i+2] = bias[2] + s[j+2]*scale;
    }
    p.m_float = FloatBuffer.wrap(f);
    // The floats already include scale and bias, so these are reset to 1 and null.
    m_vscale = 1;
    m_vbias = null;
  }
}
