/*
 * Holds a 3x3 float matrix as triples m_0..m_2, m_3..m_5, m_6..m_8 and updates it in place by
 * inversion, products, transposition or quaternion conversion. Writers go through set, whose
 * arguments are all computed from the old fields first, so an operand may be this.
 */
package x;

public class Xmat {
  public float m_0;
  public float m_1;
  public float m_2;
  public float m_3;
  public float m_4;
  public float m_5;
  public float m_6;
  public float m_7;
  public float m_8;

  // get
  public void get4x4(float[] matrix) {
    // Triples land at offsets 0, 4 and 8; slots 3, 7 and 11 to 14 get 0 and slot 15 gets 1.
    matrix[0]  = m_0;
    matrix[1]  = m_1;
    matrix[2]  = m_2;
    matrix[3]  = 0;
    matrix[4]  = m_3;
    matrix[5]  = m_4;
    matrix[6]  = m_5;
    matrix[7]  = 0;
    matrix[8]  = m_6;
    matrix[9]  = m_7;
    matrix[10] = m_8;
    matrix[11] = 0;
    matrix[12] = 0;
    matrix[13] = 0;
    matrix[14] = 0;
    matrix[15] = 1;
  }


  // set as inverse (unchanged when singular)
  public void invert() {
    float a = m_0*m_4, b = m_0*m_5, c = m_1*m_3, d = m_2*m_3, e = m_1*m_6, g = m_2*m_6;
    // Cofactor expansion over the shared products: for a diagonal of 2s, a is 4, the other
    // products are 0, and det is 8.
    float det = m_8*a - m_7*b - m_8*c + m_7*d + m_5*e - m_4*g;
    if (det != 0) {
      // Reached only for a nonzero det; each adjugate entry is scaled by inv, so the 2s become 4 *
      // 0.125 = 0.5.
      float inv = 1.0f / det;
      set((m_4*m_8 - m_5*m_7)*inv, -(m_1*m_8 - m_2*m_7)*inv, (m_1*m_5 - m_2*m_4)*inv,
          -(m_3*m_8 - m_5*m_6)*inv, (m_0*m_8 - g)*inv, -(b - d)*inv,
          (m_3*m_7 - m_4*m_6)*inv, -(m_0*m_7 - e)*inv, (a - c)*inv);
    }
  }

  // destructive multiplication (this = this * Xmat)
  public void multiply(Xmat m) { multiply(this, m); }

  // set as this = m0 * m1
  public void multiply(Xmat m0, Xmat m1) {
    set(m0.m_0*m1.m_0 + m0.m_3*m1.m_1 + m0.m_6*m1.m_2,
        m0.m_1*m1.m_0 + m0.m_4*m1.m_1 + m0.m_7*m1.m_2,
        m0.m_2*m1.m_0 + m0.m_5*m1.m_1 + m0.m_8*m1.m_2,
        m0.m_0*m1.m_3 + m0.m_3*m1.m_4 + m0.m_6*m1.m_5,
        m0.m_1*m1.m_3 + m0.m_4*m1.m_4 + m0.m_7*m1.m_5,
        m0.m_2*m1.m_3 + m0.m_5*m1.m_4 + m0.m_8*m1.m_5,
        m0.m_0*m1.m_6 + m0.m_3*m1.m_7 + m0.m_6*m1.m_8,
        m0.m_1*m1.m_6 + m0.m_4*m1.m_7 + m0.m_7*m1.m_8,
        m0.m_2*m1.m_6 + m0.m_5*m1.m_7 + m0.m_8*m1.m_8);
  }

  // destructive rotation: (v = this * v)
  public void multiply(Xvector v) {
    // Each new component is the dot product of v with one consecutive triple, using the old x, y
    // and z.
    v.set(v.m_x*m_0 + v.m_y*m_1 + v.m_z*m_2,
          v.m_x*m_3 + v.m_y*m_4 + v.m_z*m_5,
          v.m_x*m_6 + v.m_y*m_7 + v.m_z*m_8);
  }

  // destructive rotation: (v = v * this)
  public void multiplyVxM(Xvector v) {
    // Here the dot products use the strided triples m_0,m_3,m_6 and so on.
    v.set(v.m_x*m_0 + v.m_y*m_3 + v.m_z*m_6,
          v.m_x*m_1 + v.m_y*m_4 + v.m_z*m_7,
          v.m_x*m_2 + v.m_y*m_5 + v.m_z*m_8);
  }

  // Set Xmat from Quaternion
  public void qToMat(Xquaternion q) {
    float xx = q.m_x*q.m_x;
    float yy = q.m_y*q.m_y;
    float zz = q.m_z*q.m_z;
    float xy = q.m_x*q.m_y;
    float wz = q.m_w*q.m_z;
    float xz = q.m_x*q.m_z;
    float wy = q.m_w*q.m_y;
    float yz = q.m_y*q.m_z;
    float wx = q.m_w*q.m_x;
    float ww = q.m_w*q.m_w;
    // For w=1, x=y=z=0 this gives the identity; scaling q by s scales every entry by s squared.
    m_0 = ww + xx -yy - zz;
    m_3 = 2*(xy + wz);
    m_6 = 2*(xz - wy);
    m_1 = 2*(xy - wz);
    m_4 = ww - xx + yy - zz;
    m_7 = 2*(yz + wx);
    m_2 = 2*(xz + wy);
    m_5 = 2*(yz - wx);
    m_8 = ww - xx - yy + zz;
  }

  // set
  public void set(float m_0, float m_1, float m_2,
      float m_3, float m_4, float m_5,
      float m_6, float m_7, float m_8) {
    this.m_0 = m_0;
    this.m_1 = m_1;
    this.m_2 = m_2;
    this.m_3 = m_3;
    this.m_4 = m_4;
    this.m_5 = m_5;
    this.m_6 = m_6;
    this.m_7 = m_7;
    this.m_8 = m_8;
  }

  // set as transpose of Xmat
  public void transpose(Xmat m) {
    set(m.m_0, m.m_3, m.m_6,
        m.m_1, m.m_4, m.m_7,
        m.m_2, m.m_5, m.m_8);
  }
}
