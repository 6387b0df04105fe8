package app;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import x.X;
import x.Xphob;

@RunWith(RobolectricTestRunner.class)
public class EnemyTest extends GameTest {
  static List<Tank> robots() {
    List<Tank> robots = new ArrayList<>();
    for (Xphob p = Xphob.m_all; p != null; p = p.m_phNext) if (p instanceof Tank && ((Tank) p).m_robot) robots.add((Tank) p);
    return robots;
  }

  static boolean shooting(Tank robot) {
    for (Xphob p = Xphob.m_all; p != null; p = p.m_phNext) if (p instanceof Shot && ((Shot) p).m_parent == robot) return true;
    return false;
  }

  @Test
  public void enemyTanks() {
    Tank tank = allied(30);
    App app = play.app;
    // health to spare while the robots shoot
    tank.m_damage = 0;
    // German robots come out and shoot at the player
    play.waitFor("robots out", () -> robots().size() == 3 && robots().stream().allMatch(r -> r.m_damage == 1));
    for (Tank r : robots()) assertEquals(App.ACE_GERMAN, r.m_type);
    play.waitFor("a robot shooting", () -> robots().stream().anyMatch(EnemyTest::shooting));

    // one hit in front of the gun destroys a robot: it burns and the count falls
    Tank target = robots().get(0);
    int enemies = X.m_enemies;
    play.waitFor("reloaded", () -> tank.m_timer <= 0);
    target.phSetXy(45, 128);
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("target destroyed, burning, the count down by one",
        () -> target.m_damage == 2 && target.m_burning > 0 && X.m_enemies == enemies - 1);

    // near the end of the level: out of sight, the wreck comes back whole from beyond the east edge
    X.m_egen = 2;
    tank.phSetXy(30, 20);
    play.waitFor("wreck back", () -> target.m_damage == 1);
    assertTrue("beyond the edge: " + target.m_x, target.m_x > 256);
    assertEquals(1, X.m_egen);
    // a drowned robot comes back too
    Tank swimmer = robots().get(1);
    swimmer.phSetXy(128, 200);
    play.waitFor("back out of the river", () -> swimmer.m_x > 256 || swimmer.m_x < 0);
  }
}
