/*
 * Holds per-vertex data in a flat byte or short array, chosen by component size in create, and
 * wraps it in a matching NIO buffer. The set overloads copy caller data into that array at the
 * first vertex's offset. The short overload spreads three-component vertices over four slots to
 * match the padded layout. m_float is filled from outside by VertexBuffer.shortToFloat.
 */
package altaria.microedition.m3g;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class VertexArray extends Object3D {
  static final boolean ALIGN4 = true;

  int m_numComponents;
  int m_numVertices;

  FloatBuffer m_float;
  ShortBuffer m_sb;
  ByteBuffer m_bb;

  public short[] m_short;
  public byte[] m_byte;

  VertexArray() {
  }
  public VertexArray(int numVertices, int componentCount, int componentSize) {
    create(numVertices, componentCount, componentSize);
  }
  void create(int numVertices, int componentCount, int componentSize) {
    m_numVertices = numVertices;
    m_numComponents = componentCount;
    // Example: 10 vertices of 3 shorts get 40 shorts rather than 30.
    int bufSize = numVertices * componentCount;
    if (componentSize == 1) {
      m_byte = new byte[bufSize];
      m_bb = ByteBuffer.wrap(m_byte);
    } else
    if (componentSize == 2) {
      // three-component data is padded to four shorts per vertex
      if (ALIGN4 && componentCount == 3) {
        bufSize = numVertices * 4;
      }
      m_short = new short[bufSize];
      m_sb = ShortBuffer.wrap(m_short);
    }
  }

  public VertexArray dupe() {
    // The vertex count assumes three byte components per vertex, so 12 bytes give 4 vertices
    // whatever m_numComponents is.
    int vc = m_byte.length/3;
    VertexArray va = new VertexArray(vc, 3, 1);
    va.set(0, vc, m_byte);
    return va;
  }

  public void set(int firstVertex, int numVertices, byte[] data) {
    m_update = true;
    int i = firstVertex*m_numComponents;
    // Source and destination use the same offset, so data is indexed from vertex 0 rather than
    // from firstVertex.
    System.arraycopy(data, i, m_byte, i, numVertices*m_numComponents);
  }
  public void set(int firstVertex, int numVertices, short[] data) {
    int dstIdx;
    m_update = true;
    int srcIdx = firstVertex*m_numComponents;
    if (ALIGN4 && m_numComponents == 3) {
      short[] dst = m_short;
      dstIdx = firstVertex*4;
      while (numVertices > 0) {
        dst[dstIdx++] = data[srcIdx++];
        dst[dstIdx++] = data[srcIdx++];
        dst[dstIdx++] = data[srcIdx++];
        // This skips the pad slot, which set never writes.
        dstIdx++;
        numVertices--;
      }
    } else {
      System.arraycopy(data, srcIdx, m_short, srcIdx, numVertices*m_numComponents);
    }
  }

}
