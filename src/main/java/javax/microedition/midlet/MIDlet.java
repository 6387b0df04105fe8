package javax.microedition.midlet;

/**
 * Mobile application life cycle; the platform calls these hooks.
 */
public abstract class MIDlet {
  protected abstract void destroyApp(boolean unconditional);

  protected abstract void pauseApp();

  protected abstract void startApp();
}
