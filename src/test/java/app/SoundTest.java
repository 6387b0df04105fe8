package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import x.Xsound;

@RunWith(RobolectricTestRunner.class)
public class SoundTest extends GameTest {
  static MediaPlayer player(Xsound s) { return (MediaPlayer) s.m_player.m_object; }

  @Test
  public void sounds() {
    play = Play.start();
    // in the main menu the game starts no sound of its own
    play.waitForMenu('C');
    for (String name : Play.SOUNDS) {
      Xsound s = Xsound.play(name);
      assertTrue(name, player(s).isPlaying());
      assertEquals(name, play.activity.getResources().getIdentifier(name, "raw", "com.telbevex.tar"),
          shadowOf(player(s)).getSourceResId());
      s.stop();
    }
    // a repeat count plays that many times
    Xsound hit = Xsound.play(5, "hit", 3);
    Set<Integer> left = new HashSet<>();
    play.waitFor("three plays", () -> {
      left.add((Integer) Play.get(hit, "m_rpt"));
      return left.size() == 3 && !hit.m_playing;
    });
    assertEquals(Set.of(2, 1, 0), left);
    // playNext queues a sound after the current one and its repeats
    Xsound stinger = Xsound.play(6, "stinger", 2);
    Xsound.playNext(6, "miss", 1);
    Xsound miss = FireTest.sound("miss");
    assertFalse(miss.m_playing);
    play.waitFor("miss after stinger", () -> !stinger.m_playing && miss.m_playing);
    // playMultiple plays once more after the current play
    Xsound.playMultiple("collide");
    Xsound collide = FireTest.sound("collide");
    Xsound.playMultiple("collide");
    Xsound.playMultiple("collide");
    assertSame(collide, Play.get(collide, "m_playNext"));
    play.waitFor("played again", () -> collide.m_playing && Play.get(collide, "m_playNext") == null);
    play.waitFor("done", () -> !collide.m_playing);
    play.frames(30);
    assertFalse(collide.m_playing);
    // a sound on a busy channel replaces the one there
    Xsound engine2 = Xsound.play(7, "engine2", 1);
    Xsound turret2 = Xsound.play(7, "turret2", 1);
    assertFalse(engine2.m_playing || player(engine2).isPlaying());
    assertSame(turret2, Xsound.isPlaying(7));
    // an error drops the player; the next play loads the sound again
    Xsound music = Xsound.play("music2");
    shadowOf(player(music)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    assertNull(music.m_player);
    assertFalse(music.m_playing);
    assertSame(music, Xsound.play("music2"));
    assertTrue(player(music).isPlaying());
    // a missing sound is skipped, and the game goes on
    Xsound none = Xsound.play("nosuch");
    assertNotNull(none);
    assertNull(none.m_player);
    play.frames(10);
  }
}
