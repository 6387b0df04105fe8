package render;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The map's shapes: their styles as the file holds them, and the edge table they fill. */
public class VswfTest {
  static Vpolyn contour(int width, int height) {
    Vpolyn p = new Vpolyn();
    p.init(width, height, 8, 4);
    return p;
  }

  @Test
  public void version3StylesReadTheirAlpha() {
    Vswf s = new Vswf();
    s.m_contour = contour(16, 4);
    s.m_in = new ByteArrayInputStream(new byte[] {
        // two fills: a linear gradient of one colour, then a solid colour
        2, 16, 0, 1, 0, 1, 2, 3, 4, 0, 0x11, 0x22, 0x33, 0x44,
        // one line style, 20 wide
        1, 20, 0, 5, 6, 7, 8,
        // what follows the styles
        0x7f });
    s.parseShapeStyle(3);
    assertEquals(0x44112233, s.m_contour.m_color[s.m_cmap[2]]);
    assertEquals(0x7f, s.getByte());
  }

  @Test
  public void edgeTable() {
    // a steep step is kept at the most its signed field holds, not wrapped to the other side
    Vpolyn p = contour(16, 4);
    p.addEdge(0, 0, 5000, 0, p.addColor(0xff0000), true);
    p.finish();
    assertEquals(4095, p.m_et[p.m_ybucket[0]] >> Vpolyn.XSTEPSHIFT);
    // an edge in the bottom row, coloured to its right, colours the rest of that row
    p = contour(16, 4);
    p.addEdge(4 << 4, 3, 4 << 4, 0, p.addColor(0xff0000), true);
    p.finish();
    byte[] rgb = new byte[16 * 4 * 3];
    p.draw(rgb, 16, 4, 0, 3, 16, 4, 0, 3 << 16, 65536);
    assertEquals((byte) 0xff, rgb[(3 * 16 + 10) * 3]);
  }
}
