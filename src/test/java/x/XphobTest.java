package x;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The physics that tanks, shots and the truck move by. */
public class XphobTest {
  @Test
  public void theContactPointLiesTowardTheOtherBody() {
    Xphob.m_all = null;
    Xphob low = new Xphob();
    Xphob high = new Xphob();
    low.phSphere(1, 1);
    high.phSphere(1, 1);
    // the other body is up and to the east, close enough to touch
    high.set(1, 0, 1);
    low.phOn();
    high.phOn();
    assertTrue(low.phCollisionCheck());
    assertTrue(low.m_cp.m_x > 0);
    assertTrue(low.m_cp.m_z > 0);
    Xphob.m_all = null;
  }

  @Test
  public void eulerAnglesComeBackAsGiven() {
    Xquaternion q = new Xquaternion();
    Xvector v = new Xvector();
    q.fromEuler(10, 20, 30);
    q.toEuler(v);
    assertArrayEquals(new float[] { 10, 20, 30 }, new float[] { v.m_x, v.m_y, v.m_z }, 0.01f);
    // a turn about x alone
    q.fromEuler(40, 0, 0);
    q.toEuler(v);
    assertArrayEquals(new float[] { 40, 0, 0 }, new float[] { v.m_x, v.m_y, v.m_z }, 0.01f);
  }
}
