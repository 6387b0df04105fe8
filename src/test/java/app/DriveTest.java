package app;

import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import t.Tsquare;

import x.X;

@RunWith(RobolectricTestRunner.class)
public class DriveTest extends GameTest {
  /** Whether a shown terrain tile lies under the point. */
  static boolean tileUnder(App app, float x, float y) {
    float[] at = new float[3];
    for (Tsquare s : app.m_terrain.m_t) {
      if (s == null || !s.m_group.isRenderingEnabled()) continue;
      s.m_group.getTranslation(at);
      if (at[0] <= x && x < at[0] + 32 && at[1] <= y && y < at[1] + 32) return true;
    }
    return false;
  }

  @Test
  public void driving() {
    // from the middle of the west bank's high ground
    Tank tank = allied(30);
    App app = play.app;
    tank.m_damage = 0;
    float x0 = 30;
    int fuel = tank.m_fuel;
    // up drives forward, east toward the river, over the terrain
    play.keyDown(KEYCODE_DPAD_UP);
    play.waitFor("driven 20 units east", () -> tank.m_x > x0 + 20);
    assertTrue(tank.m_fuel < fuel);
    assertTrue(tileUnder(app, tank.m_x, tank.m_y));
    float behind = X.m_camPos.m_x - tank.m_x;
    assertTrue("the camera follows behind: " + behind, behind < -4 && behind > -11);
    // down slows, stops, then reverses
    play.keyUp(KEYCODE_DPAD_UP);
    play.keyDown(KEYCODE_DPAD_DOWN);
    play.waitFor("reversing", () -> tank.m_speed < 0);
    play.keyUp(KEYCODE_DPAD_DOWN);
    // left and right turn the heading goal
    float goal = tank.m_hgoal;
    play.keyDown(KEYCODE_DPAD_LEFT);
    play.waitFor("goal turned left", () -> X.xAdif(tank.m_hgoal, goal) > 10);
    play.keyUp(KEYCODE_DPAD_LEFT);
    play.keyDown(KEYCODE_DPAD_RIGHT);
    play.waitFor("goal turned back right", () -> X.xAdif(tank.m_hgoal, goal) < 0);
    play.keyUp(KEYCODE_DPAD_RIGHT);
    play.waitFor("heading east", () -> Math.abs(X.xAdif(tank.m_heading, tank.m_hgoal)) < 5);
    // the on-screen controls: the up button drives, a drag steers
    assertTrue(app.m_gui);
    float x1 = tank.m_x;
    play.touch(MotionEvent.ACTION_DOWN, 775, 350);
    play.waitFor("driven by the up button", () -> tank.m_x > x1 + 5);
    play.touch(MotionEvent.ACTION_UP, 775, 350);
    float goal2 = tank.m_hgoal;
    // a drag to the right turns right
    play.touch(MotionEvent.ACTION_DOWN, 200, 200);
    play.touch(MotionEvent.ACTION_MOVE, 260, 200);
    play.touch(MotionEvent.ACTION_UP, 260, 200);
    play.waitFor("goal turned by the drag", () -> X.xAdif(tank.m_hgoal, goal2) < -10);
    // on into the river: the water stops and sinks the tank
    play.keyDown(KEYCODE_DPAD_UP);
    play.waitFor("in the water", () -> tank.m_water == 4);
    play.keyUp(KEYCODE_DPAD_UP);
    play.waitFor("stopped and sunk below the river bed", () -> tank.m_speed == 0 && tank.m_z < app.m_tm.tZgetf(tank.m_x, tank.m_y));
  }
}
