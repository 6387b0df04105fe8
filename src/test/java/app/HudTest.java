/*
 * Checks the HUD of an Allied game: the counters, the blink of a counter at zero, the radar dots,
 * and when the touch buttons appear. It reads what is drawn by counting atlas records and glyphs
 * in the UI and radar meshes through Play, after keys and menu taps change the mode.
 */
package app;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.Node;

import x.X;

@RunWith(RobolectricTestRunner.class)
public class HudTest extends GameTest {
  /**
   * True only when each record id from X.ILEFT through X.IMINUS appears on exactly one quad of the
   * UI mesh, so a missing or doubled button fails it.
   */
  boolean buttons() {
    Node ui = play.app.m_ui.m_mesh;
    for (int b = X.ILEFT; b <= X.IMINUS; b++) if (play.count(ui, b) != 1) return false;
    return true;
  }

  @Test
  public void hudAndRadar() {
    Tank tank = allied(30);
    App app = play.app;
    Node ui = app.m_ui.m_mesh;
    // the counters: enemies, fuel units, health and shells, each by its icon
    tank.m_shells = 7;
    // The counters are joined with no separator because text drops spaces; with 11 enemies, 5 fuel
    // units, no damage and 7 shells the expected text is 1151007.
    play.waitFor("counters", () -> play.text(ui).equals("" + X.m_enemies + tank.m_fuel / App.FUEL_UNIT + (100 - tank.m_damage) + 7));
    for (int icon : new int[] { X.TANKS, X.FUEL, X.HEALTH, X.AMMO }) assertEquals(1, play.count(ui, icon));
    // a counter at zero blinks
    tank.m_shells = 0;
    // Waiting for the hidden state and then the shown state catches both phases of the blink.
    play.waitFor("shells at zero hidden", () -> play.count(ui, X.AMMO) == 0);
    play.waitFor("shells at zero shown", () -> play.count(ui, X.AMMO) == 1 && play.text(ui).endsWith("0"));
    // the radar shows the three robots around the tank
    Node radar = app.m_radar.m_mesh;
    play.waitFor("robots on the radar", () -> EnemyTest.robots().stream().allMatch(r -> r.m_damage == 1)
        && play.count(radar, X.DOT) + play.count(radar, X.DOTBLACK) == 3);
    assertEquals(1, play.count(radar, X.CIRCLE));
    // the on-screen buttons: shown with Controls on, not in turret mode or a menu
    play.waitFor("buttons", this::buttons);
    play.key(KEYCODE_MEDIA_PLAY_PAUSE);
    play.waitFor("no buttons in turret mode", () -> play.count(ui, X.IFIRE) == 0);
    play.key(KEYCODE_MEDIA_PLAY_PAUSE);
    play.waitFor("buttons again", this::buttons);
    // Back opens the main menu, where no fire button is drawn; tapping Continue must bring the
    // buttons back.
    play.key(KEYCODE_BACK);
    play.waitForMenu('C');
    assertEquals(0, play.count(ui, X.IFIRE));
    play.tapItem('C');
    play.waitFor("buttons after the menu", this::buttons);
    play.key(KEYCODE_BACK);
    play.waitForMenu('N');
    play.tapItem('N');
    play.waitForMenu('G');
    // In the new game menu 'C' switches Controls; the 40 frames after leaving let the HUD redraw
    // before the check that the fire button stays away.
    play.tapItem('C');
    play.waitFor("Controls off", () -> !app.m_gui);
    play.tapItem('B');
    play.waitForGame();
    play.frames(40);
    assertEquals(0, play.count(ui, X.IFIRE));
  }
}
