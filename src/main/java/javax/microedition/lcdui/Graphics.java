package javax.microedition.lcdui;

/**
 * 2D drawing target of a canvas. The platform draws every frame through Graphics3D, so fills are
 * not drawn.
 */
public class Graphics {
  int m_color;

  public void fillRect(int x, int y, int width, int height) {} // not used

  public void setColor(int rgb) { m_color = rgb; }
}
