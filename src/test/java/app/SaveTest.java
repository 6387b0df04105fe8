/*
 * Checks that game progress and options persist across activity runs in one file under the app's
 * files directory, by reading that file's bytes directly. The file holds an int equal to its own
 * size, a record count of one, and one length-prefixed record of App.PREFN bytes. record parses
 * this layout and get reads two-byte fields from the record. Tests must call Play.start before
 * prefs or record, since both use play.
 */
package app;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import x.X;
import x.Xsound;

@RunWith(RobolectricTestRunner.class)
public class SaveTest extends GameTest {
  File prefs() { return new File(play.activity.getFilesDir(), "tankacer"); }

  /** The store's only record. */
  byte[] record() throws IOException {
    try (DataInputStream in = new DataInputStream(new FileInputStream(prefs()))) {
      // The header's first int must equal the whole file's size, and the record count must be 1.
      assertEquals(prefs().length(), in.readInt());
      assertEquals(1, in.readInt());
      byte[] record = new byte[in.readInt()];
      in.readFully(record);
      return record;
    }
  }

  /**
   * Reads 16 bits little-endian: bytes 0x34, 0x12 give 0x1234. The high byte is not masked, so
   * values from 0x8000 up come out negative.
   */
  static int get(byte[] prefs, int i) { return (prefs[i] & 0xff) + (prefs[i + 1] << 8); }

  void assertDefaults(App app) {
    assertEquals(App.ACE_ALLIED, app.m_ace);
    assertEquals(0, app.m_level);
    assertEquals(0, X.m_difficulty);
    assertEquals(App.NDAMAGE, app.m_tank.m_damage);
    assertEquals(App.NFUEL, app.m_tank.m_fuel);
    assertEquals(App.NSHELL, app.m_tank.m_shells);
    assertEquals(10, X.m_enemies);
    assertTrue(app.m_gui);
    assertFalse(X.xSoundOff);
  }

  @Test
  public void savingAndRestoring() throws IOException {
    play = Play.start();
    App app = play.app;
    play.waitForMenu('N');
    assertDefaults(app);
    assertFalse(prefs().exists());
    // a Soviet campaign on hard, controls off, sound off
    play.tapItem('N');
    play.waitForMenu('L');
    play.tapItem('L');
    play.waitFor("medium", () -> X.m_difficulty == 1);
    play.tapItem('L');
    play.waitFor("hard", () -> X.m_difficulty == 2);
    play.tapItem('C');
    play.waitFor("controls off", () -> !app.m_gui);
    play.tapItem('S');
    play.waitFor("map screen", () -> app.xWorld.m_child == null);
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("play", () -> app.xWorld.m_child != null);
    play.frames(30);
    play.key(KEYCODE_BACK);
    play.waitForMenu('S');
    play.tapItem('S');
    play.waitFor("sound off", () -> X.xSoundOff);
    // Set directly so the saved level differs from the default 0.
    app.m_level = 2;
    // pausing the activity saves
    play.controller.pause();
    byte[] saved = record();
    assertEquals(App.PREFN, saved.length);
    assertEquals(1 | 4, saved[App.POPT]);
    assertEquals(App.ACE_SOVIET, saved[App.PACE]);
    assertEquals(2, saved[App.PLEVEL]);
    assertEquals(2, saved[App.PDIFFICULTY]);
    assertEquals(app.m_tank.m_damage, get(saved, App.PDAMAGE));
    assertEquals(app.m_tank.m_fuel / App.FUEL_UNIT, get(saved, App.PFUEL));
    assertEquals(app.m_tank.m_shells, get(saved, App.PSHELLS));
    // The stored tank count comes back below as X.m_enemies 12, up from the default 10.
    assertEquals(2 + 10 + 0, get(saved, App.PTANKS));
    // Position is kept in 1/128 steps, so an x of 37.3 stores 4774 and reads back as about 37.297,
    // within the 0.5 tolerance used below.
    assertEquals((int) (app.m_tank.m_x * 128), get(saved, App.PX));
    assertEquals((int) (app.m_tank.m_y * 128), get(saved, App.PY));
    play.stop();

    // the next start reads it all back
    play = Play.start();
    App app2 = play.app;
    play.waitForMenu('N');
    assertEquals(App.ACE_SOVIET, app2.m_ace);
    assertEquals(2, app2.m_level);
    assertEquals(2, X.m_difficulty);
    assertEquals(get(saved, App.PDAMAGE), app2.m_tank.m_damage);
    assertEquals(get(saved, App.PFUEL) * App.FUEL_UNIT, app2.m_tank.m_fuel);
    assertEquals(get(saved, App.PSHELLS), app2.m_tank.m_shells);
    assertEquals(12, X.m_enemies);
    assertEquals(get(saved, App.PX) / 128f, app2.m_tank.m_x, 0.5f);
    assertEquals(get(saved, App.PY) / 128f, app2.m_tank.m_y, 0.5f);
    assertFalse(app2.m_gui);
    assertTrue(X.xSoundOff);
    // exiting saves too
    assertTrue(prefs().delete());
    play.stop();
    // Deleting the file first proves that stop wrote a new one; only the bytes before App.PDAMAGE
    // are compared.
    assertArrayEquals(Arrays.copyOf(saved, App.PDAMAGE), Arrays.copyOf(record(), App.PDAMAGE));

    // a short record is not read
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(prefs()))) {
      out.writeInt(16);
      out.writeInt(1);
      out.writeInt(4);
      out.write(new byte[] { 1, 2, 0, 2 });
    }
    play = Play.start();
    play.waitForMenu('N');
    assertDefaults(play.app);
  }

  @Test
  public void pauseAndResume() {
    play = Play.start();
    play.waitForMenu('C');
    play.tapItem('C');
    play.waitForGame();
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("shot sound", () -> Xsound.isPlaying(2) != null);
    play.controller.pause();
    assertTrue(prefs().exists());
    assertEquals(null, Xsound.isPlaying(2));
    // Sampling after 100 ms and comparing 500 ms later shows the loop is held while paused.
    play.sleep(100);
    int frames = Play.frames();
    play.sleep(500);
    assertEquals("held", frames, Play.frames());
    // a key that comes in before the game goes on is dropped
    play.keyDown(KEYCODE_BACK);
    play.controller.resume();
    play.frames(10);
    assertEquals(null, play.menu());
  }
}
