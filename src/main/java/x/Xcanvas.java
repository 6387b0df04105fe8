package x;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * Game canvas that turns key and pointer callbacks into Xevent queue entries and pauses the app
 * while hidden.
 */
public class Xcanvas extends GameCanvas {
  int m_dragx;
  int m_dragy;
  String m_debug;
  String m_platform;
  boolean m_nokia;

  public Xapp m_app;
  public int m_height1;
  public int m_width1;
  public MIDlet m_midlet;

  public Xcanvas() {
    super(false);
  }

  /**
   * Constructor.
   */
  public Xcanvas(MIDlet midlet) {
    super(false);
    m_midlet = midlet;
    m_app = new App();
    m_app.m_canvas = this;

    // screen size
    X.xScreenWidth = getWidth();
    X.xScreenHeight = getHeight();

    // get platform
    m_platform = System.getProperty("microedition.platform");
    // The property may be null; the empty string keeps the startsWith calls below from throwing.
    if (m_platform == null) {
      m_platform = "";
    } else {
      m_nokia = m_platform.startsWith("Nokia");
    }
    if (!m_platform.startsWith("SonyEricssonP9")) setFullScreenMode(true);

    // m3g library
    String s = System.getProperty("microedition.m3g.version");
    if (s != null) {
      if (s.equals("1.0")) m_app.m_m3gVersion = 100; else m_app.m_m3gVersion = 101;
    }
    // The queue must exist before any key or pointer callback, because xEventAdd reads tail.
    Xevent.init();
    X.xTouch = true;
  }

  /**
   * Key map: game actions to event keys (0 = ignored).
   */
  private final int keyMap(int kc) {
    if (kc < 0) {
      // Negative codes are device keys: on Nokia -10 and -12 map to 0 (ignored); others go through
      // getGameAction, and a failure or no action gives KEY_B.
      if (m_nokia && (kc == -10 || kc == -12)) { kc = 0; } else {
        try { kc = getGameAction(kc); } catch (Exception e) { }
        if (kc <= 0) return X.KEY_B;
      }
    }
    // Positive codes are not passed to getGameAction, so only values equal to a game action
    // constant are remapped; others pass through unchanged.
    switch (kc) {
      case UP:    kc = X.KEY_UP; break;
      case DOWN:  kc = X.KEY_DOWN; break;
      case LEFT:  kc = X.KEY_LEFT; break;
      case RIGHT: kc = X.KEY_RIGHT; break;
      case FIRE:  kc = X.KEY_A; break;
    }
    return kc;
  }

  /**
   * Graphics getter.
   */
  @Override
  public Graphics getGraphics() { return super.getGraphics(); }

  /**
   *  Returns the height in pixels of the display area, minus the space taken by a Canvas title,
   *  ticker, or reserved areas.
   */
  @Override
  public int getHeight() { return super.getHeight(); }

  /**
   *  Returns the width in pixels of the display area, minus the space taken by a Canvas title,
   *  ticker, or reserved areas.
   */
  @Override
  public int getWidth() { return super.getWidth(); }

  /**
   * Called by the implementation to indicate that this Canvas instance is no longer visible on the display.
   */
  protected void hideNotify() { pause(true); }

  /**
   * Stroke key.
   */
  protected void keyPressed(int keyCode) {
    keyCode = keyMap(keyCode);
    if (keyCode != 0) Xevent.xEventAdd(keyCode, true, 0, 0, 0, 0);
  }
  protected void keyReleased(int keyCode) {
    keyCode = keyMap(keyCode);
    if (keyCode != 0) Xevent.xEventAdd(keyCode, false, 0, 0, 0, 0);
  }

  /**
   * Pause thread.
   */
  public void pause(boolean r) {
    // No-op when the state is unchanged, and always once the app is stopped.
    if (r != m_app.m_pause && !m_app.m_stop) {
      if (r) {
        Xsound.m_pause = true;
        Xsound.stopAll();
        m_app.xPrefsSave();
      } else {
        // Resuming empties the queue, so input from before the pause is never replayed.
        Xevent.init(); // flush
        Xsound.m_pause = false;
      }
      m_app.m_pause = r;
    }
  }

  /**
   * Mouse drag.
   */
  protected void pointerDragged(int x, int y) {
    // The delta is previous minus current: moving from x=100 to x=90 gives dx=10.
    Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, m_dragx - x, m_dragy - y);
    m_dragx = x;
    m_dragy = y;
    // Blocks the callback for 16 ms after each drag, which spaces out drag events.
    try { Thread.sleep(16); } catch (InterruptedException e) { }
  }

  /**
   * Mouse click.
   */
  protected void pointerPressed(int x, int y) {
    // Sets the reference point so the first drag delta is measured from the press.
    m_dragx = x;
    m_dragy = y;
    Xevent.xEventAdd(X.KEY_TOUCH, true, x, y, 0, 0);
  }

  /**
   * Mouse unclick.
   */
  protected void pointerReleased(int x, int y) {
    Xevent.xEventAdd(X.KEY_TOUCH, false, x, y, 0, 0);
  }

  /**
   * Called when the MIDlet is about to make the canvas visible.
   */
  protected void showNotify() { pause(false); }

  /**
   * Size changed.
   */
  @Override
  public void sizeChanged(int w, int h) {
    // m_app is null when built with the no-argument constructor; only the flag is set here, and
    // X.xScreenWidth and X.xScreenHeight keep their old values.
    if (m_app != null && (w != X.xScreenWidth || h != X.xScreenHeight)) {
      m_app.m_sizeChanged = true;
    }
  }
}
