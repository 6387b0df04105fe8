package x;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import altaria.microedition.m3g.Appearance;

public class XparticlesTest {
  @Test
  public void aFallenParticleLeavesTheOthersColours() {
    Xparticles p = new Xparticles(2, new Appearance(), 8, 65536, 0);
    // particle 1 has fallen below -100 and is skipped; particle 0 takes vertices 4 to 7
    p.set(1, 0, 0, -200 << 16, 0, 0, 0);
    p.setColor(1, 0xff0000ff);
    p.set(0, 0, 0, 0, 0, 0, 0);
    p.setColor(0, 0x80ff0000);
    p.update(0f);
    assertEquals((byte) 0xff, p.m_colors[16]);
    assertEquals((byte) 0x00, p.m_colors[18]);
    assertEquals((byte) 0x80, p.m_colors[19]);
  }

  @Test
  public void aFastParticleMovesByItsSpeed() {
    Xparticles p = new Xparticles(1, new Appearance(), 8, 65536, 0);
    // 20 units a second east, for a thirtieth of a second
    p.set(0, 0, 0, 0, 20 << 16, 0, 0);
    p.update(1 / 30f);
    assertEquals(20 * 2184, p.m_xyz[0]);
  }
}
