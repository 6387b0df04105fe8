package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;

/**
 * Game canvas. Its size is the platform view's surface size, written there on every change.
 */
public class GameCanvas {
  public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

  public int m_width, m_height;
  Graphics m_graphics = new Graphics();

  protected GameCanvas(boolean suppressKeyEvents) {}

  /**
   * The platform presents each frame in Graphics3D.releaseTarget.
   */
  public void flushGraphics() {}

  /**
   * Device soft keys: -1 to -5 are up, down, left, right and fire; any other code has no action.
   */
  public int getGameAction(int keyCode) {
    switch (keyCode) {
      case -1: return UP;
      case -2: return DOWN;
      case -3: return LEFT;
      case -4: return RIGHT;
      case -5: return FIRE;
    }
    return 0;
  }

  protected Graphics getGraphics() { return m_graphics; }

  public int getHeight() { return m_height; }

  public int getWidth() { return m_width; }

  public void setFullScreenMode(boolean mode) {} // the activity is full screen

  protected void sizeChanged(int w, int h) {}
}
