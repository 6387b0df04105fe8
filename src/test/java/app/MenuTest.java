/*
 * Exercises the main and new game menus, help, about, exit and the sound switch, each test on a
 * freshly started game. Input goes in through Play as keys or as taps on an item's corner. Each
 * step waits for what the menu sprites, the static flags in X or the App fields show, and GameTest
 * tears the game down after every test. soundSwitch uses fire to get a shot sound with sound on
 * and off.
 */
package app;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.media.MediaPlayer;
import android.view.MotionEvent;

import java.io.File;

import altaria.microedition.m3g.Group;

import x.X;
import x.Xphob;
import x.Xsound;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends GameTest {
  @Test
  public void mainMenu() {
    play = Play.start();
    play.waitForMenu('C');
    // The main menu opens with Continue selected.
    assertEquals('C', play.selected());
    play.key(KEYCODE_DPAD_UP);
    play.waitFor("New Game selected", () -> play.selected() == 'N');
    play.key(KEYCODE_DPAD_UP);
    // New Game is the first item and Exit the last, so Up from New Game wraps round to Exit and
    // Down from Exit comes back.
    play.waitFor("wrap to Exit", () -> play.selected() == 'E');
    play.key(KEYCODE_DPAD_DOWN);
    play.waitFor("wrap to New Game", () -> play.selected() == 'N');
    play.key(KEYCODE_DPAD_DOWN);
    play.waitFor("Continue selected", () -> play.selected() == 'C');
    // centre picks Continue: the menu closes and the game goes on
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("menu closed", () -> play.menu() == null);
    play.frames(5);
    // Back opens it again and closes it
    play.key(KEYCODE_BACK);
    play.waitForMenu('C');
    play.key(KEYCODE_BACK);
    play.waitFor("menu closed by Back", () -> play.menu() == null);
    // Enter picks, and so does a touch on an item
    play.key(KEYCODE_BACK);
    play.waitForMenu('C');
    play.key(KEYCODE_DPAD_DOWN);
    play.waitFor("Sound selected", () -> play.selected() == 'S');
    play.key(KEYCODE_ENTER);
    // Enter on Sound switches it off; tapping Continue afterwards keeps that setting, and the
    // activity has not been asked to finish.
    play.waitFor("sound off", () -> X.xSoundOff);
    play.tapItem('C');
    play.waitFor("menu closed by touch", () -> play.menu() == null);
    assertTrue(X.xSoundOff);
    assertFalse(play.activity.isFinishing());
  }

  @Test
  public void newGameMenu() {
    play = Play.start();
    App app = play.app;
    play.waitForMenu('N');
    play.tapItem('N');
    Group menu = play.waitForMenu('L');
    // The new game menu's item ids, in order.
    assertEquals("AGSLCB", Play.ids(menu));
    assertEquals('A', play.selected());
    assertEquals("Level:easy", play.text(Play.item(menu, 'L')));
    String[] levels = { "Level:medium", "Level:hard", "Level:easy", "Level:medium" };
    for (int i = 0; i < levels.length; i++) {
      String level = levels[i];
      // Each tap on Level moves one step and sets the difficulty: i 0 gives 1 for medium, 1 gives
      // 2 for hard, 2 gives 0 for easy, and 3 gives 1 again.
      int difficulty = (i + 1) % 3;
      play.tapItem('L');
      play.waitFor(level, () -> play.text(Play.item(menu, 'L')).equals(level) && X.m_difficulty == difficulty);
    }
    assertEquals("Controls:on", play.text(Play.item(menu, 'C')));
    assertTrue(app.m_gui);
    play.tapItem('C');
    play.waitFor("Controls: off", () -> play.text(Play.item(menu, 'C')).equals("Controls:off"));
    assertFalse(app.m_gui);
    // After the menu closes by 'B' the game is in play on the Allied side, shown by the world
    // having a child.
    play.tapItem('B');
    play.waitFor("menu closed", () -> play.menu() == null);
    play.frames(5);
    assertEquals(App.ACE_ALLIED, app.m_ace);
    assertTrue(app.xWorld.m_child != null);

    play.key(KEYCODE_BACK);
    play.waitForMenu('N');
    play.tapItem('N');
    play.waitForMenu('G');
    // Choosing the German side goes to the map screen, where the world has no child, with the
    // German orders shown and music2 returned by isPlaying(1).
    play.tapItem('G');
    play.waitFor("map screen with the German orders", () -> app.xWorld.m_child == null && play.shows("ORDERSFROMBERLIN"));
    assertEquals(App.ACE_GERMAN, app.m_ace);
    assertEquals(0, app.m_level);
    assertEquals("music2", Xsound.isPlaying(1).m_filename);
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("play", () -> app.xWorld.m_child != null);
    play.frames(5);
    assertEquals(1 + 10 + 0, X.m_enemies);
    int active = 0;
    // Counts the robot tanks in the global object list once the level is set up.
    for (Xphob p = Xphob.m_all; p != null; p = p.m_phNext) if (p instanceof Tank && ((Tank) p).m_robot) active++;
    assertEquals(1 + 3, active);
  }

  @Test
  public void help() {
    play = Play.start();
    // The three ways to close help: the centre key, Back, and 0, which stands for a tap at 20,20.
    int[] close = { KEYCODE_DPAD_CENTER, KEYCODE_BACK, 0 };
    for (int how : close) {
      play.waitForMenu('H');
      play.tapItem('H');
      play.waitFor("help", () -> play.shows("HOWTOPLAY") && play.shows("Dragupto"));
      // holding down scrolls the text up, drags down scroll it back
      play.keyDown(KEYCODE_DPAD_DOWN);
      play.waitFor("scrolled down", () -> !play.shows("HOWTOPLAY"));
      play.keyUp(KEYCODE_DPAD_DOWN);
      // Each stroke drags from y 60 to 460 in 40 pixel steps, two frames apart; at most 10 strokes
      // are tried before the wait below judges the result.
      for (int stroke = 0; stroke < 10 && !play.shows("HOWTOPLAY"); stroke++) {
        play.touch(MotionEvent.ACTION_DOWN, 400, 60);
        for (int y = 100; y <= 460; y += 40) {
          play.touch(MotionEvent.ACTION_MOVE, 400, y);
          play.frames(2);
        }
        play.touch(MotionEvent.ACTION_UP, 400, 460);
      }
      play.waitFor("scrolled back", () -> play.shows("HOWTOPLAY"));
      if (how != 0) play.key(how); else play.tap(20, 20);
      play.waitFor("help and menu closed", () -> !play.shows("HOWTOPLAY") && !play.app.m_turretTouch);
      // Back reopens the main menu for the next round's Help item.
      play.key(KEYCODE_BACK);
    }
  }

  @Test
  public void about() {
    play = Play.start();
    play.waitForMenu('A');
    play.tapItem('A');
    play.waitFor("about box", () -> play.shows("Copyright2017ExampleStudio"));
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("about closed", () -> !play.shows("Copyright2017ExampleStudio"));
    assertEquals(null, play.menu());
  }

  @Test
  public void exit() {
    play = Play.start();
    play.waitForMenu('E');
    play.tapItem('E');
    play.waitFor("activity finished", play.activity::isFinishing);
    // Picking Exit finishes the activity and leaves a file named tankacer in its files directory.
    assertTrue(new File(play.activity.getFilesDir(), "tankacer").exists());
  }

  /** Fires once the reload timer allows and waits for the shell to leave. */
  void fire() {
    Tank tank = play.app.m_tank;
    // Waiting for the timer first keeps the press from landing while reloading; the shot is
    // confirmed by fewer shells together with a running timer.
    play.waitFor("reload", () -> tank.m_timer <= 0);
    int shells = tank.m_shells;
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("shot", () -> tank.m_shells < shells && tank.m_timer > 0);
  }

  @Test
  public void soundSwitch() {
    play = Play.start();
    play.waitForMenu('C');
    play.key(KEYCODE_DPAD_DOWN);
    play.waitFor("Sound selected", () -> play.selected() == 'S');
    assertEquals("Sound:on", play.text(Play.item(play.menu(), 'S')));
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("Sound: off", () -> play.text(Play.item(play.menu(), 'S')).equals("Sound:off"));
    assertTrue(X.xSoundOff);
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("Sound: on", () -> play.text(Play.item(play.menu(), 'S')).equals("Sound:on"));
    assertFalse(X.xSoundOff);
    play.tapItem('C');
    play.waitFor("menu closed", () -> play.menu() == null);
    fire();
    play.waitFor("shot sound", () -> Xsound.isPlaying(2) != null && Xsound.isPlaying(2).m_filename.equals("shoot"));
    // The MediaPlayer behind the sound must itself be playing, not only the sound's flag.
    assertTrue(((MediaPlayer) Xsound.isPlaying(2).m_player.m_object).isPlaying());

    play.key(KEYCODE_BACK);
    play.waitForMenu('S');
    play.tapItem('S');
    play.waitFor("sound off", () -> X.xSoundOff);
    play.tapItem('C');
    play.waitFor("menu closed", () -> play.menu() == null);
    fire();
    // After 30 frames no sound may be flagged as playing or have a playing MediaPlayer.
    play.frames(30);
    for (Xsound s = Xsound.m_sounds; s != null; s = s.m_next) {
      assertFalse(s.m_filename, s.m_playing || ((MediaPlayer) s.m_player.m_object).isPlaying());
    }
  }
}
