/*
 * Checks the supply truck: once the player's tank runs low, the truck appears on a road and moves.
 * Touching it refills shells, fuel and damage and marks it spent, and a second touch gives
 * nothing.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TruckTest extends GameTest {
  @Test
  public void supplyTruck() {
    // low on everything, near the west bank's road
    Tank tank = allied(80);
    App app = play.app;
    Truck truck = app.m_truck;
    tank.m_shells = 5;
    tank.m_fuel = 5000;
    tank.m_damage = 95;
    play.waitFor("the truck comes", () -> truck.m_group.isRenderingEnabled());
    // Truck coordinates are scaled by 256 for the tile lookup, and 5 is the tile value this test
    // expects for a road.
    assertEquals("on the road", 5, app.m_tm.tTget((int) (truck.m_x * 256), (int) (truck.m_y * 256)));
    float x = truck.m_x, y = truck.m_y;
    play.waitFor("the truck drives", () -> Math.abs(truck.m_x - x) + Math.abs(truck.m_y - y) > 1);
    // touching it resupplies over the following HUD ticks and marks it spent
    tank.phSetXy(truck.m_x + 2, truck.m_y);
    play.waitFor("resupplied", () -> truck.m_id == 2);
    assertTrue(FireTest.sound("stinger") != null);
    play.waitFor("supplies up", () -> tank.m_shells == App.NSHELL && tank.m_fuel >= App.NFUEL && tank.m_damage == App.NDAMAGE);
    play.waitFor("ticks done", () -> app.m_resupply == 0);
    // a second touch gives nothing
    tank.m_shells = 5;
    tank.phSetXy(truck.m_x + 2, truck.m_y);
    play.frames(120);
    assertEquals(5, tank.m_shells);
  }
}
