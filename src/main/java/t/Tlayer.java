/*
 * Accumulates one texture layer of a terrain square as a single triangle strip. Triangles arrive
 * through addStripTriangle, and vertices on grid corners are shared. finish wraps positions,
 * colours and indices into a mesh. start runs lazily on the first triangle, and finish clears the
 * vertex cache, which Tsquare reads as a sign that the layer has content.
 */
package t;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.TriangleStripArray;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

public class Tlayer {

  static final int N = Tsquare.GN;
  static final int N1 = N + 1;
  static final int NN = N1*N1;
  static final int FI = Tsquare.FI;
  static final int FM = FI - 1;
  static final int FB = Tsquare.FB;
  static final int FN = 544;
  static final int NBITS = Tsquare.GNBITS;
  static final boolean TSTRIP = true;

  Appearance appearance;
  Mesh mesh;
  int vertexCount;
  int triangleCount;
  short[] vertexCache;
  /**
   * Each vertex takes four bytes, with FN extra vertices beyond the NN shareable corners.
   */
  byte[] vertexColors = new byte[4*(NN + FN)];
  int[] triangleIndices = new int[6*NN];
  short[] vertexPositions = new short[3*(NN + FN)];
  VertexBuffer vertexBuffer = new VertexBuffer();

  Tlayer() {
  }

  Mesh finish(Appearance appearance) {
    vertexCache = null;
    VertexBuffer vb = vertexBuffer;
    VertexArray va = new VertexArray(vertexCount, 3, 2);
    va.set(0, vertexCount, vertexPositions);
    // Positions are fixed point with FI units per cell, so scale 1/FI gives cell units. The same
    // array doubles as texture coordinates at an eighth of that scale.
    vb.setPositions(va, 1f/(FI), null);
    vb.setTexCoords(0, va, 1f/(8*FI), null);
    VertexArray cols = new VertexArray(vertexCount, 4, 1);
    cols.set(0, vertexCount, vertexColors);
    vb.setColors(cols);
    int[] a = triangleIndices;
    int[] b = new int[1];
    // The whole index list forms one strip of triangleCount indices.
    b[0] = triangleCount;
    Mesh mesh = new Mesh(vb, new TriangleStripArray(a, b), appearance);
    return mesh;
  }

  void start() {
    // A fresh cache for each build keeps indices from an earlier mesh from being reused.
    vertexCache = new short[N1*N1];
    triangleCount = 0;
    vertexCount = 0;
  }

  void addStripTriangle(int ax,int ay,int az,int ar,int aa, int bx,int by,int bz,int br,int ba, int cx,int cy,int cz,int cr,int ca) {
    if (vertexCache == null) start();
    int a = vertex(ax,ay,az,ar,aa);
    int b = vertex(bx,by,bz,br,ba);
    int c = vertex(cx,cy,cz,cr,ca);
    int[] ti = triangleIndices;
    int t = triangleCount;
    // odd positions in a strip have reversed winding
    boolean p = (t&1) != 0;
    if (p) {
      int ta = a;
      a = b;
      b = ta;
    }
    // The strip continues when the last two indices equal the new edge; e.g. after 0,1,2, a
    // triangle 2,1,3 at odd t is swapped to 1,2, matches, and appends only 3.
    if (t >= 3 &&
        ti[t-2] == a && ti[t-1] == b) {
      ti[t] = c;
      t++;
    } else {
      // start a new strip joined by degenerate triangles
      if (t != 0) {
        ti[t] = ti[t-1];
        t++;
        // The second repeat puts the new triangle's first vertex at an even position, where
        // winding is not reversed, so the earlier swap is undone.
        if (p) {
          ti[t] = ti[t-1];
          t++;
          int ta = a;
          a = b;
          b = ta;
        }
        ti[t++] = a;
      }
      ti[t++] = a;
      ti[t++] = b;
      ti[t++] = c;
    }
    triangleCount = t;
  }

  int vertex(int x, int y, int z, int r, int a) {
    int i = 0;
    // vertices on grid corners are shared through the cache (stored as index + 1)
    if ((x & FM) == 0 && (y & FM) == 0) {
      // Example: x = 3*FI and y = 2*FI give slot 2*N1 + 3.
      int j = (y >> FB)*N1 + (x >> FB);
      i = vertexCache[j];
      if (i == 0) {
        // This records the index the new vertex gets just below.
        vertexCache[j] = (short)(vertexCount + 1);
      }
    }
    if (i != 0) {
      i--;
    } else {
      i = vertexCount;
      vertexCount++;
      int vi = i*3;
      vertexPositions[vi++] = (short)x;
      vertexPositions[vi++] = (short)y;
      vertexPositions[vi] = (short)z;
      // Colour rows are four bytes, so the offset is 4*i. r fills red, green and blue, giving
      // grey, and a is alpha.
      int ti = i*3+i;
      vertexColors[ti++] = (byte)r;
      vertexColors[ti++] = (byte)r;
      vertexColors[ti++] = (byte)r;
      vertexColors[ti] = (byte)a;
    }
    return i;
  }

}
