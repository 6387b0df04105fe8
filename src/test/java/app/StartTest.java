/*
 * Starts the game on a phone and on a TV, and checks that both reach the main menu with their
 * assets loaded and drawing under way. Only the touch flag differs: it is set for the phone and
 * clear for the TV.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static app.App.ACE_ALLIED;
import static app.App.ACE_GERMAN;
import static app.App.ACE_SOVIET;

import x.X;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTest {
  void reachesMainMenu() {
    play.waitFor("main menu", () -> play.menu() != null);
    App app = play.app;
    assertTrue("atlas", app.m_sprites.m_fontHeight > 0);
    assertEquals("sherman", 4, app.m_tanks[ACE_ALLIED].getChildCount());
    assertEquals("tiger", 3, app.m_tanks[ACE_GERMAN].getChildCount());
    assertEquals("t34", 4, app.m_tanks[ACE_SOVIET].getChildCount());
    assertEquals("truck", 1, app.m_truck.m_group.getChildCount());
    assertNotNull("map", app.m_tm.m_z);
    assertNotNull("sky", app.m_sky.m_appearance.getTexture(0));
    // Ten frames give the renderer time to draw before the element count is checked.
    play.frames(10);
    assertTrue("elements drawn", Play.elements() > 0);
  }

  @Test
  public void appActivity() {
    play = Play.start();
    reachesMainMenu();
    assertTrue(X.m_touch);
  }

  @Test
  public void appActivityTv() {
    play = Play.startTv(false);
    reachesMainMenu();
    assertFalse(X.m_touch);
  }
}
