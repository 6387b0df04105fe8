/*
 * Extends a group with references to the active camera and the background, which are stored and
 * returned by plain accessors.
 */
package altaria.microedition.m3g;

public class World extends Group {
  Camera m_camera;
  Background m_background;

  public Camera getActiveCamera() {
    return m_camera;
  }

  public Background getBackground() {
    return m_background;
  }
  public void setActiveCamera(Camera aCamera) {
    m_camera = aCamera;
  }
  public void setBackground(Background background) {
    this.m_background = background;
  }

}
