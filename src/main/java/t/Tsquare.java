/*
 * Builds and shows one terrain square: a GN by GN grid of cells, each split into two triangles,
 * spread over texture layers read from the shared model. load places the square's group and
 * rebuilds only when the cell modulo 8 changes. makeMesh clears the group, feeds each triangle
 * through addTriangle, and adds one mesh per layer that received triangles. Where corner textures
 * differ, the lowest is drawn opaque, and up to two others are drawn again with alpha zeroed at
 * corners of other textures.
 */
package t;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Group;

public class Tsquare {
  public static final int FB = 8;          // fixed-point bits per grid cell
  static final int FI = 1<<FB;             // grid cell size in fixed point
  static final int TN = 4;
  static final int TX = 0;
  static final int TY = 1;
  static final int TA = 2;
  static final int TB = 3;
  static final int GNBITS = 5;
  static final int GN = 1<<GNBITS;         // grid size
  static final boolean EDGES = false;
  static final boolean SUBDIVIDE = false;
  static final boolean ALPHA = true;
  static final int ZDIM = 256;

  Tlayer[] layers;
  Appearance[] textures;
  public Group m_group;
  static Tmodel model;
  int[] triA = new int[4];
  int[] triB = new int[4];
  int[] triC = new int[4];
  boolean visited;
  public int m_gx;
  public int m_gy;

  Tsquare(Appearance[] textures) {
    m_group = new Group();
    this.textures = textures;
    layers = new Tlayer[textures.length];
    // -1 never equals a masked cell value from 0 to 7, so the first load always builds.
    m_gx = -1;
    m_gy = -1;
  }

  int distanceSquared(int ax, int ay, int bx, int by) {
    int dx = bx-ax;
    int dy = by-ay;
    return dx*dx+dy*dy;
  }

  /**
   * The layer for texture t is created on first use; a texture value at or beyond the appearance
   * array's length throws.
   */
  Tlayer layer(int t) {
    Tlayer l = layers[t];
    if (l == null) {
      l = new Tlayer();
      layers[t] = l;
    }
    return l;
  }

  void load(int i, int j) {
  	// Cell index times GN matches the 0..GN span of positions after the 1/FI scale; e.g. i = 3
  	// puts the square at 96.
  	m_group.setTranslation(i << GNBITS, j << GNBITS, 0);
    // Only the low three bits pick the model patch, so squares 8 cells apart show the same
    // terrain.
    int gridx = i&7;
    int gridy = j&7;
    if (gridx != m_gx || gridy != m_gy) {
      m_gx = gridx;
      m_gy = gridy;
      makeMesh();
    }
    visible(true);
  }

  void makeMesh() {
    // The count-down loop always removes child 0, emptying the group.
    for (int i = m_group.getChildCount()-1; i >= 0; i--)
      m_group.removeChild(m_group.getChild(0));
    int y0 = 0;
    for (int i = 0; i < GN; i++) {
      int y1 = y0 + FI;
      int x0 = 0;
      for (int j = 0; j < GN; j++) {
        int x1 = x0 + FI;
        // The two triangles of each cell share the diagonal from x0,y0 to x1,y1.
        addTriangle(x0,y1, x0,y0, x1,y1);
        addTriangle(x1,y1, x0,y0, x1,y0);
        x0 = x1;
      }
      y0 = y1;
    }
    int gi = layers.length;
    for (int i = 0; i < gi; i++) {
      Tlayer l = layers[i];
      // A non-null cache marks a layer that got triangles since its last finish; finish clears it,
      // so each layer is emitted once per build.
      if (l != null && l.vertexCache != null)
      m_group.addChild(l.finish(textures[i]));
    }
  }

  void addTriangle(int ax, int ay, int bx, int by, int cx, int cy) {
    Tmodel m = model;
    // This is the patch offset in model units: each patch spans GN cells of FI units, so m_gx = 2
    // gives 2*32*256 = 16384.
    int gx = m_gx<<(FB+GNBITS);
    int gy = m_gy<<(FB+GNBITS);
    int ai = gx+ax;
    int bi = gx+bx;
    int ci = gx+cx;
    int aj = gy+ay;
    int bj = gy+by;
    int cj = gy+cy;
    int at = m.tTget(ai, aj);
    int bt = m.tTget(bi, bj);
    int ct = m.tTget(ci, cj);
    int az = m.tZget(ai, aj);
    int bz = m.tZget(bi, bj);
    int cz = m.tZget(ci, cj);
    int ai0 = m.tIget(ai, aj);
    int bi0 = m.tIget(bi, bj);
    int ci0 = m.tIget(ci, cj);
    // the lowest texture layer is drawn opaque, higher ones blended on top
    int t = at;
    if (t > bt)
      t = bt;
    if (t > ct)
      t = ct;
    layer(t).addStripTriangle(ax,ay,az,ai0,Tlayer.FM, bx,by,bz,bi0,Tlayer.FM, cx,cy,cz,ci0,Tlayer.FM);
    // d becomes the first corner texture that differs from t, or stays t when all three match.
    int d = t;
    if (d != at)
      d = at;
    else if (d != bt)
      d = bt;
    else if (d != ct)
      d = ct;
    if (d != t) {
      // Alpha is FM only at corners of texture d and 0 elsewhere, so this layer fades across the
      // triangle.
      layer(d).addStripTriangle(ax,ay,az,ai0,d==at?Tlayer.FM:0, bx,by,bz,bi0,d==bt?Tlayer.FM:0, cx,cy,cz,ci0,d==ct?Tlayer.FM:0);
      // e is the third texture when the corners carry three distinct ones; e.g. textures 2,0,1
      // give t = 0, d = 2 and e = 1.
      int e = d;
      if (at != t && at != d)
        e = at;
      else if (bt != t && bt != d)
        e = bt;
      else if (ct != t && ct != d)
        e = ct;
      if (e != d)
        layer(e).addStripTriangle(ax,ay,az,ai0,e==at?Tlayer.FM:0, bx,by,bz,bi0,e==bt?Tlayer.FM:0, cx,cy,cz,ci0,e==ct?Tlayer.FM:0);
    }
  }

  /**
   * Takes model coordinates and subtracts the patch offset to get square-local ones; all corners
   * go to layer loc at full alpha.
   */
  void addSingleLayerTriangle(int loc, int ai, int aj, int bi, int bj, int ci, int cj) {
    Tmodel m = model;
    int az = m.tZget(ai, aj);
    int bz = m.tZget(bi, bj);
    int cz = m.tZget(ci, cj);
    int ai0 = m.tIget(ai, aj);
    int bi0 = m.tIget(bi, bj);
    int ci0 = m.tIget(ci, cj);
    int gx = m_gx<<(FB+GNBITS);
    int gy = m_gy<<(FB+GNBITS);
    layer(loc).addStripTriangle(ai-gx,aj-gy,az,ai0,Tlayer.FM, bi-gx,bj-gy,bz,bi0,Tlayer.FM, ci-gx,cj-gy,cz,ci0,Tlayer.FM);
  }

  void tsplit(int ai, int aj, int az, int ai0, int at, int bi, int bj, int bz, int bi0, int bt, int ci, int cj, int cz, int ci0, int ct) {
    // When a lies right of b, the corners rotate so the old c comes first; the cyclic order, and
    // so the winding, is kept.
    if (ai > bi) {
      int d;
      d = ai; ai = ci; ci = bi; bi = d;
      d = aj; aj = cj; cj = bj; bj = d;
      d = az; az = cz; cz = bz; bz = d;
      d = ai0; ai0 = ci0; ci0 = bi0; bi0 = d;
      d = at; at = ct; ct = bt; bt = d;
    }
    // d is the midpoint of edge bc, and the triangle is split into abd and adc, each drawn on its
    // lowest layer.
    int di = (bi+ci)>>1;
    int dj = (bj+cj)>>1;
    int dz = (bz+cz)>>1;
    int di0 = (bi0+ci0)>>1;
    int gx = m_gx<<(FB+GNBITS);
    int gy = m_gy<<(FB+GNBITS);
    int dt = model.tTget(gx+di, gy+dj);
    int d;
    d = at;
    if (d > bt)
      d = bt;
    if (d > ct)
      d = ct;
    if (d > dt)
      d = dt;
    layer(d).addStripTriangle(ai,aj,az,ai0,Tlayer.FM, bi,bj,bz,bi0,Tlayer.FM, di,dj,dz,di0,Tlayer.FM);
    // e is the first of at, bt and dt that differs from d; each half gets at most one blended
    // layer.
    int e = at;
    if (e == d) {
      e = bt;
    }
    if (e == d) {
      e = dt;
    }
    if (e != d) {
      layer(e).addStripTriangle(ai,aj,az,ai0,e==at?Tlayer.FM:0, bi,bj,bz,bi0,e==bt?Tlayer.FM:0, di,dj,dz,di0,e==dt?Tlayer.FM:0);
    }
    layer(d).addStripTriangle(ai,aj,az,ai0,Tlayer.FM, di,dj,dz,di0,Tlayer.FM, ci,cj,cz,ci0,Tlayer.FM);
    e = at;
    if (e == d)
      e = dt;
    if (e == d)
      e = ct;
    if (e != d)
      layer(e).addStripTriangle(ai,aj,az,ai0,e==at?Tlayer.FM:0, di,dj,dz,di0,e==dt?Tlayer.FM:0, ci,cj,cz,ci0,e==ct?Tlayer.FM:0);
  }

  void visible(boolean i) {
    // This toggles rendering of the group rather than removing it, so the built meshes stay for
    // reuse.
    m_group.setRenderingEnable(i);
  }

}
