/*
 * Drives the TV build with remote keys only, checking the remote help text, the shorter new-game
 * menu, and that the tank moves while the up key is held. A second test starts the Google TV
 * variant, where back from the main menu finishes the activity.
 */
package app;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import x.X;

@RunWith(RobolectricTestRunner.class)
public class TvTest extends GameTest {
  @Test
  public void tvStart() {
    play = Play.startTv(false);
    App app = play.app;
    play.waitForMenu('C');
    assertFalse(X.m_touch);
    assertFalse(X.m_gtv);
    // help comes from helptv.txt
    play.key(KEYCODE_DPAD_DOWN);
    play.key(KEYCODE_DPAD_DOWN);
    play.waitFor("Help selected", () -> play.selected() == 'H');
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("help for the remote", () -> play.shows("PressPlay/Pause"));
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("help closed", () -> !play.shows("PressPlay/Pause") && !app.m_turretTouch);
    // the new game menu has no Controls entry
    play.key(KEYCODE_BACK);
    play.waitForMenu('C');
    play.key(KEYCODE_DPAD_UP);
    play.waitFor("New Game selected", () -> play.selected() == 'N');
    play.key(KEYCODE_DPAD_CENTER);
    // The ids read back are one per item, and there is no C among them.
    assertEquals("AGSLB", Play.ids(play.waitForMenu('L')));
    // the same game: an Allied campaign, driven with the remote
    play.waitFor("Allied Ace selected", () -> play.selected() == 'A');
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("map screen", () -> app.xWorld.m_child == null);
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("play", () -> app.xWorld.m_child != null && !app.m_turretTouch);
    Tank tank = app.m_tank;
    float x = tank.m_x, y = tank.m_y;
    // The key is held rather than tapped, so the tank keeps driving until it has covered more than
    // two units; keyUp releases it.
    play.keyDown(KEYCODE_DPAD_UP);
    play.waitFor("tank moving", () -> Math.abs(tank.m_x - x) + Math.abs(tank.m_y - y) > 2);
    play.keyUp(KEYCODE_DPAD_UP);
  }

  @Test
  public void googleTvBackExits() {
    play = Play.startTv(true);
    play.waitForMenu('C');
    assertTrue(X.m_gtv);
    play.key(KEYCODE_BACK);
    play.waitFor("game exited", play.activity::isFinishing);
  }
}
