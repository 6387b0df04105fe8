package app;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;

import x.X;
import x.Xsound;

@RunWith(RobolectricTestRunner.class)
public class LevelTest extends GameTest {
  /** Waits for the level to end on the map screen, then goes on to the next level. */
  void nextLevel(App app) {
    play.waitFor("map screen", () -> app.xWorld.m_child == null);
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("play", () -> app.xWorld.m_child != null);
    play.frames(3);
  }

  @Test
  public void endOfLevel() {
    play = Play.start();
    App app = play.app;
    play.newGame(App.ACE_ALLIED);
    Tank tank = app.m_tank;
    // all enemies destroyed: win music, the fade, then the next level
    tank.m_shells = 3;
    tank.m_fuel = 2000;
    tank.m_damage = 95;
    X.m_enemies = 0;
    play.waitFor("win music", () -> FireTest.sound("music3") != null);
    play.waitFor("fade", () -> play.showsImage("fade"));
    nextLevel(app);
    assertEquals(1, app.m_level);
    assertTrue("on the west bank: " + tank.m_x, tank.m_x >= 0 && tank.m_x < 112);
    assertEquals(App.NSHELL, tank.m_shells);
    assertEquals(App.NFUEL, tank.m_fuel);
    assertEquals(App.NDAMAGE, tank.m_damage);
    assertEquals(1 + 10, X.m_enemies);
    // fuel running out on the move ends it, the level unchanged
    tank.phSetXy(30, 128);
    tank.m_fuel = 30;
    play.keyDown(KEYCODE_DPAD_UP);
    play.waitFor("out of fuel", () -> app.xWorld.m_child == null);
    play.keyUp(KEYCODE_DPAD_UP);
    nextLevel(app);
    assertEquals(1, app.m_level);
    // health 0 loses it
    tank.m_damage = 100;
    nextLevel(app);
    assertEquals(0, app.m_level);
  }

  /** The x of the first glyph a sprite mesh shows. */
  int textX(Node mesh) {
    int[] ids = play.records(mesh);
    for (int q = 0; q < ids.length; q++) if (ids[q] >= 0 && ids[q] < 92) return ((Mesh) mesh).m_vb.m_verts.m_short[q * 16];
    return Integer.MIN_VALUE;
  }

  Node sprite(String text) {
    Group sprites = play.app.m_sprites.m_group;
    for (int i = 0; i < sprites.getChildCount(); i++) {
      if (sprites.getChild(i) instanceof Mesh && play.text(sprites.getChild(i)).contains(text)) return sprites.getChild(i);
    }
    return null;
  }

  @Test
  public void mapAndCampaign() {
    play = Play.start();
    App app = play.app;
    play.waitForMenu('N');
    play.tapItem('N');
    play.waitForMenu('G');
    play.tapItem('A');
    // the map: the Allied orders scroll by over the flags, with music
    play.waitFor("orders", () -> app.xWorld.m_child == null && sprite("ORDERSFROMALLIEDHQ") != null);
    Node map = sprite("ORDERSFROMALLIEDHQ");
    int x = textX(map);
    play.waitFor("scrolling", () -> textX(map) < x - 50);
    play.waitFor("the Allied flags with the current level's blinking", () -> play.count(map, X.FLAGUKUS) == 2);
    play.waitFor("the current level's flag blinking", () -> play.count(map, X.FLAGUKUS) == 1);
    assertTrue("German flags, the levels to come", play.count(map, X.FLAGGERMAN) >= 6);
    assertEquals("music2", Xsound.isPlaying(1).m_filename);
    // a touch goes on
    play.tap(400, 240);
    play.waitFor("play", () -> app.xWorld.m_child != null);
    play.frames(3);
    // winning the last level: the news, the title, and the campaign again from level 0
    app.m_level = 5;
    X.m_enemies = 0;
    play.waitFor("victory news", () -> play.showsImage("newswin"));
    assertEquals(6, app.m_level);
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("title", () -> play.showsImage("title"));
    play.waitFor("orders again", () -> sprite("ORDERSFROMALLIEDHQ") != null);
    assertEquals(0, app.m_level);
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("play", () -> app.xWorld.m_child != null);
    play.frames(3);
    // losing at level 0: the lost news
    app.m_tank.m_damage = 100;
    play.waitFor("lost news", () -> play.showsImage("newslose"));
    assertEquals(0, app.m_level);
  }
}
