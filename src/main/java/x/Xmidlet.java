/*
 * Starts the game once and routes platform lifecycle calls to the canvas pause logic.
 */
package x;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * Mobile application.
 */
public class Xmidlet extends MIDlet {
  public Xcanvas m_canvas;

  /**
   * Interface MIDlet.
   */
  @Override
  public void destroyApp(boolean unconditional) {
    X.xSoundOff = true;
    Xsound.dispose();
    // Resumes before setting m_stop, because pause ignores every request once m_stop is true.
    m_canvas.pause(false);
    m_canvas.m_app.m_stop = true;
  }
  @Override
  public void pauseApp() { m_canvas.pause(true); }
  @Override
  public void startApp() {
    if (m_canvas == null) {
      m_canvas = new Xcanvas(this);
      Display display = Display.getDisplay(this);
      display.setCurrent(m_canvas);
      new Thread(m_canvas.m_app).start();
    } else {
      m_canvas.pause(false);
    }
  }
}
