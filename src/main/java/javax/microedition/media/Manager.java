package javax.microedition.media;

import x.X;

/**
 * Makes players from resource names. The type is not needed: the platform tells the format.
 */
public class Manager {
  /**
   * Returns null when the platform has no such sound.
   */
  public static Player createPlayer(String locator, String type) { return X.m_sys.xAudioCreate(locator); }
}
