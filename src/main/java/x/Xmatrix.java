/*
 * Pairs a 16-float array with a Transform: callers edit m_f, for example through setVector, then
 * call set to copy it into m_t, which transform uses.
 */
package x;

import altaria.microedition.m3g.Transform;

public class Xmatrix {
  public Transform m_t;
  public float[] m_f; // m[4*4]
  float[] tempVector;

  public Xmatrix() {
    m_f = new float[16]; // m[4*4]
    m_t = new Transform();
  }
 
  // get temp vector
  public float[] getTempv() {
    if (tempVector == null) tempVector = new float[4];
    return tempVector;
  }

  // Save transform
  public void set() { m_t.set(m_f); }

  // Set identity
  public void setIdentity() {
    m_t.setIdentity();
    m_t.get(m_f);
  }

  // Set x,y,z column vector
  public void setVector(int c, Xvector v) {
    m_f[c] =   v.m_x;
    m_f[c+4] = v.m_y;
    m_f[c+8] = v.m_z;
  }

  // Transform vector
  public float[] transform(float x, float y, float z) {
    float[] p = getTempv();
    p[0] = x;
    p[1] = y;
    p[2] = z;
    // w is 1 so translation applies; the returned array is shared and overwritten by the next
    // call.
    p[3] = 1;
    m_t.transform(p);
    return p;
  }
}
