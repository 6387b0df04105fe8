/*
 * Keeps a TN by TN ring of terrain squares around a moving point and builds the appearance table
 * they draw with. moveTo maps the point to a grid cell and walks the surrounding cells. It reuses
 * each ring slot by wrapping indices modulo TN, creates squares lazily, loads the visible ones and
 * hides the rest. Visibility is a cone test built on the camera sine, cosine and m_ctanh values.
 * tex and texAlias fill the appearance array that every square holds by reference.
 */
package t;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.CompositingMode;
import altaria.microedition.m3g.Fog;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Texture2D;

import x.X;

public class Terrain extends X {

  public static final int TN = 7;
  static final int WORLDDIM = 256;

  public Group m_group;
  public Tsquare[] m_t;
  public Appearance[] m_tex;
  Tmodel model;
  static Fog fog;
  float tileSize;
  float tileSizeInv;
  float tileRadius;

  public Terrain(int texNum, float scale, Tmodel tmodel) {
    // The model is static on Tsquare, so every square reads the model given to the latest Terrain.
    Tsquare.model = tmodel;
    model = tmodel;
    m_group = new Group();
    xWorld.addChild(m_group);
    m_tex = new Appearance[texNum];
    tileSize = 32*scale;
    tileSizeInv = 1/tileSize;
    tileRadius = 0.7071f*tileSize; // half the tile diagonal
    m_t = new Tsquare[TN*TN];
  }

  public void moveTo(float x, float y) {
    // The cast truncates toward zero, so x between -tileSize and tileSize both give cell 0.
    float grid = tileSizeInv*x;
    int i = (int)grid;
    grid = tileSizeInv*y;
    int j = (int)grid;
    int i0 = i-TN/2;
    int i1 = i0+TN;
    int j0 = j-TN/2;
    int j1 = j0+TN;
    // This is the centre of the first cell relative to the point; e.g. with tileSize 32, x = 10
    // gives i0 = -3 and x0 = 16 - 96 - 10 = -90.
    float x0 = 0.5f*tileSize + i0*tileSize - x;
    float y0 = 0.5f*tileSize + j0*tileSize - y;
    // wrap the first cell into the TN x TN ring of squares
    int rowbase = j0;
    while (rowbase < 0)
      rowbase += TN;
    while (rowbase >= TN)
      rowbase -= TN;
    int jp = TN*rowbase;
    int ipStart = i0;
    while (ipStart < 0)
      ipStart += TN;
    while (ipStart >= TN)
      ipStart -= TN;
    float ty = y0;
    for (int row = j0; row < j1; row++) {
      float tx = x0;
      int ip = ipStart;
      for (int col = i0; col < i1; col++) {
        Tsquare t = m_t[jp+ip];
        // Every visible cell reloads its square, and Tsquare.load rebuilds the mesh only when the
        // cell modulo 8 changed.
        if (isVisible(tx , ty)) {
              if (t == null) {
                t = new Tsquare(m_tex);
                m_t[jp+ip] = t;
                m_group.addChild(t.m_group);
              }
          t.load(col, row);
        } else {
          if (t != null)
            t.visible(false);
        }
        tx += tileSize;
        ip++;
        if (ip == TN)
          ip = 0;
      }
      ty += tileSize;
      jp += TN;
      // jp wraps like ip, so row slots also cycle through the ring.
      if (jp >= TN*TN)
        jp -= TN*TN;
    }
  }

  private boolean isVisible(float x, float y) {
    float tr = tileRadius;
    float u = -x*m_camSin + y*m_camCos + tr;  // distance in front of the camera, widened by the tile radius
    if (u <= 0)
      return false;
    float v = x*m_camCos + y*m_camSin;            // camSide = cos(rot)*x + sin(rot)*y
    if (v < 0)
      v = -v;
    // A tile is culled when its sideways offset, less the radius, exceeds the cone width u*m_ctanh
    // at that depth; e.g. u 10, m_ctanh 1, radius 2 and v 13 give 11 > 10, which is culled.
    if (v - tr > u*m_ctanh)
      return false;
    return true;
  }

/**
 * Slot 0 stays opaque and any other slot gets alpha blending, matching layers drawn above the
 * base. A failed image load leaves the slot unchanged.
 */
public void tex(int i, String fileName) {
  Image2D im = xLoadImage(fileName);
  if (im == null) return;
  Texture2D tex = new Texture2D(im);
  tex.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
  Appearance a = new Appearance();
  a.setTexture(0, tex);
  if (i != 0) {
    CompositingMode compMode = new CompositingMode();
    compMode.setBlending(CompositingMode.ALPHA);
    a.setCompositingMode(compMode) ;
  }
  m_tex[i] = a;
}

/**
 * Slot i gets the texture object of slot i0 with alpha blending, so slot i0 must be filled first.
 */
public void texAlias(int i, int i0) {
  Appearance a = new Appearance();
  a.setTexture(0, m_tex[i0].getTexture(0));
  CompositingMode compMode = new CompositingMode();
  compMode.setBlending(CompositingMode.ALPHA);
  a.setCompositingMode(compMode) ;
  m_tex[i] = a;
}

}
