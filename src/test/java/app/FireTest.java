/*
 * Drives an Allied game through the turret and the gun with simulated keys and touches, and checks
 * the tank's state after each step. Every step sends input through Play and then polls with
 * waitFor until the game thread shows the effect. shotOf and sound search the game's global object
 * and sound lists to find what a shot left behind.
 */
package app;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import x.Xphob;
import x.Xsound;

@RunWith(RobolectricTestRunner.class)
public class FireTest extends GameTest {
  /**
   * Walks the global Xphob list from m_all along m_phNext and returns the first Shot whose
   * m_parent is the given object, or null when no such shot is in the list.
   */
  static Shot shotOf(Xphob parent) {
    for (Xphob p = Xphob.m_all; p != null; p = p.m_phNext) if (p instanceof Shot && ((Shot) p).m_parent == parent) return (Shot) p;
    return null;
  }

  /**
   * Returns the first entry of the Xsound list with that file name, or null; the test reads a
   * found entry as that sound having been used.
   */
  static Xsound sound(String name) {
    for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next) if (s.m_filename.equals(name)) return s;
    return null;
  }

  @Test
  public void turretAndFire() {
    Tank tank = allied(30);
    App app = play.app;
    // Play/Pause switches to the turret: the keys turn it and move the barrel to its limits
    play.key(KEYCODE_MEDIA_PLAY_PAUSE);
    play.waitFor("turret mode", () -> app.m_turretTouch);
    float angle = tank.m_tangle;
    play.keyDown(KEYCODE_DPAD_LEFT);
    // The turn is measured against the angle read before the key went down, and any change over 10
    // counts, so the check does not depend on the turn speed.
    play.waitFor("turret turned", () -> Math.abs(tank.m_tangle - angle) > 10);
    play.keyUp(KEYCODE_DPAD_LEFT);
    play.keyDown(KEYCODE_DPAD_UP);
    // Exact equality holds only if the barrel angle stops on the limit value itself rather than
    // past it.
    play.waitFor("barrel up to its limit", () -> tank.m_bangle == Tank.BLIMITU);
    play.keyUp(KEYCODE_DPAD_UP);
    play.keyDown(KEYCODE_DPAD_DOWN);
    play.waitFor("barrel down to its limit", () -> tank.m_bangle == Tank.BLIMITD);
    play.keyUp(KEYCODE_DPAD_DOWN);
    play.key(KEYCODE_MEDIA_PLAY_PAUSE);
    play.waitFor("driving mode", () -> !app.m_turretTouch);
    // a touch in the turret zone, then drags, turn it too
    float angle2 = tank.m_tangle;
    // The down alone switches to turret mode; the 60 pixel drag right to x 460 must then move the
    // angle by more than 10.
    play.touch(MotionEvent.ACTION_DOWN, 400, 360);
    play.waitFor("turret mode by touch", () -> app.m_turretTouch);
    play.touch(MotionEvent.ACTION_MOVE, 460, 360);
    play.waitFor("turret turned by the drag", () -> Math.abs(tank.m_tangle - angle2) > 10);
    play.touch(MotionEvent.ACTION_UP, 460, 360);
    play.waitFor("driving mode", () -> !app.m_turretTouch);

    // fire spends a shell; the shell explodes on the ground with its sound
    int shells = tank.m_shells;
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("fired", () -> tank.m_shells == shells - 1 && shotOf(tank) != null);
    // Kept in a local so the wait below can still read it after it is flagged dead.
    Shot shot = shotOf(tank);
    play.waitFor("explosion", () -> shot.m_dead != 0 && shot.m_explode != null);
    assertNotNull(sound("shoot"));
    play.waitFor("its sound", () -> sound("miss") != null || sound("hit") != null);
    // the fire timer stops a second shot at once
    play.waitFor("reloaded", () -> tank.m_timer <= 0);
    play.key(KEYCODE_DPAD_CENTER);
    // The second press comes as soon as the timer reads zero or less, and the third comes while it
    // is still above zero, so after 10 frames only two shells are gone.
    play.waitFor("second shot", () -> tank.m_timer > 0);
    play.key(KEYCODE_DPAD_CENTER);
    play.frames(10);
    assertEquals(shells - 2, tank.m_shells);
    // with no shells: stinger5, and no shot
    play.waitFor("reloaded", () -> tank.m_timer <= 0 && shotOf(tank) == null);
    tank.m_shells = 0;
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("stinger5", () -> sound("stinger5") != null);
    play.frames(10);
    assertNull(shotOf(tank));
    assertEquals(0, tank.m_shells);
  }
}
