/*
 * Checks how the activity and view turn Android keys, touches, trackball, stick and hover events
 * into the game's queued Xevent values. The game thread is paused first so nothing else takes
 * events off the queue. Each input is then sent directly, and the next queued event is read back
 * as key, x, y, dx and dy and compared.
 */
package app;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import x.X;
import x.Xevent;

@RunWith(RobolectricTestRunner.class)
public class InputTest extends GameTest {
  /**
   * Clears the TV flags even when an assertion fails between setting and clearing them.
   */
  @After
  public void flags() { X.m_atv = X.m_gtv = false; }

  /** The next queued event as key, x, y, dx, dy, or null. */
  static int[] next() {
    Xevent e = Xevent.xEventGet();
    return e == null ? null : new int[] { e.m_key, e.m_x, e.m_y, e.m_dx, e.m_dy };
  }

  /**
   * Expects the press to be taken and to queue exactly one event with the mapped key and no
   * coordinates, and the release to be taken without queuing anything.
   */
  void key(int code, int meta, int expected) {
    assertTrue(play.activity.onKeyDown(code, new KeyEvent(0, 0, ACTION_DOWN, code, 0, meta)));
    assertArrayEquals("key " + code, new int[] { expected, 0, 0, 0, 0 }, next());
    assertTrue(play.activity.onKeyUp(code, new KeyEvent(0, 0, ACTION_UP, code, 0, meta)));
    assertNull(next());
  }

  void motion(int action, float x, float y, int... expected) {
    play.view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    // With no expected values the queue must be empty.
    assertArrayEquals(expected.length == 0 ? null : expected, next());
  }

  /**
   * Builds a one-pointer move that carries only the Z and RZ axis values.
   */
  static MotionEvent stick(float z, float rz) {
    MotionEvent.PointerProperties[] properties = { new MotionEvent.PointerProperties() };
    MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
    coords[0].setAxisValue(MotionEvent.AXIS_Z, z);
    coords[0].setAxisValue(MotionEvent.AXIS_RZ, rz);
    return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  @Test
  public void inputMapping() {
    play = Play.start();
    play.waitForMenu('C');
    // the game holds while paused, so the queue is read here
    play.controller.pause();
    play.sleep(100);
    // Empties what was queued before the pause, so each later read sees only the event just sent.
    while (next() != null) {}
    key(KeyEvent.KEYCODE_DPAD_UP, 0, 3);
    key(KeyEvent.KEYCODE_DPAD_DOWN, 0, 4);
    key(KeyEvent.KEYCODE_DPAD_LEFT, 0, 1);
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0, 2);
    key(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_SHIFT_ON, '2');
    key(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_SHIFT_ON, '8');
    key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_SHIFT_ON, '4');
    key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON, '6');
    key(KeyEvent.KEYCODE_BACK, 0, 8);
    key(KeyEvent.KEYCODE_MENU, 0, 8);
    key(KeyEvent.KEYCODE_ENTER, 0, 5);
    key(KeyEvent.KEYCODE_DPAD_CENTER, 0, 5);
    key(KeyEvent.KEYCODE_BUTTON_THUMBL, 0, 5);
    key(KeyEvent.KEYCODE_BUTTON_THUMBR, 0, 5);
    key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0, 6);
    key(KeyEvent.KEYCODE_Z, 0, 'z');
    // a key with no mapping goes back to Android
    assertFalse(play.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    assertNull(next());

    // touches: down, moves with y flipped, a jump over 100 pixels dropped, up and cancel
    motion(MotionEvent.ACTION_DOWN, 100, 200, 7, 100, 200, 0, 0);
    // dx is 130 minus 100 and dy is 200 minus 180, the y difference reversed.
    motion(MotionEvent.ACTION_MOVE, 130, 180, 10, 130, 180, 30, 20);
    motion(MotionEvent.ACTION_MOVE, 300, 180);
    // Measured from the dropped point: dx is 310 minus 300, giving 10, and dy is 180 minus 190,
    // giving -10, so the jump queued nothing but still became the last position.
    motion(MotionEvent.ACTION_MOVE, 310, 190, 10, 310, 190, 10, -10);
    motion(MotionEvent.ACTION_UP, 310, 190, 11, 310, 190, 0, 0);
    motion(MotionEvent.ACTION_DOWN, 50, 60, 7, 50, 60, 0, 0);
    motion(MotionEvent.ACTION_CANCEL, 55, 60, 11, 55, 60, 0, 0);
    // a second finger is the select key
    motion(261, 0, 0, 5, 0, 0, 0, 0);
    play.view.onTouchEvent(MotionEvent.obtain(0, 0, 262, 0, 0, 0));
    assertNull(next());
    // the trackball: moves six times over, y flipped, and its press selects
    play.view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, -2, 0));
    // The move of 1 and -2 becomes dx 6 and dy 12.
    assertArrayEquals(new int[] { 0, 0, 0, 6, 12 }, next());
    play.view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    assertArrayEquals(new int[] { 5, 0, 0, 0, 0 }, next());

    // the Fire TV stick acts as the digit keys
    X.m_atv = true;
    play.view.onGenericMotionEvent(stick(-1, 0));
    assertArrayEquals(new int[] { '4', 0, 0, 0, 0 }, next());
    play.view.onGenericMotionEvent(stick(0, 1));
    assertArrayEquals(new int[] { '8', 0, 0, 0, 0 }, next());
    play.view.onGenericMotionEvent(stick(0, 0));
    assertNull(next());
    X.m_atv = false;
    // Google TV: entering and hovering move by an eighth, y flipped; a touch selects
    X.m_gtv = true;
    play.view.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 800, 400, 0));
    // The first enter only sets the start point; its event is discarded.
    next();
    play.view.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 808, 384, 0));
    // From 800,400 to 808,384: dx is 8 divided by 8, giving 1, and dy is 16 divided by 8, giving
    // 2.
    assertArrayEquals(new int[] { 0, 0, 0, 1, 2 }, next());
    play.view.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 816, 376, 0));
    // From 808,384 to 816,376 both steps are 8, giving 1 and 1.
    assertArrayEquals(new int[] { 0, 0, 0, 1, 1 }, next());
    motion(MotionEvent.ACTION_DOWN, 10, 10, 5, 0, 0, 0, 0);
    X.m_gtv = false;
    play.controller.resume();
  }
}
