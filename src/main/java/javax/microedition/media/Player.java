package javax.microedition.media;

import x.X;

/**
 * A sound made by X.m_sys.xAudioCreate; m_object is the platform's own player. Each call hands on
 * to X.m_sys.
 */
public class Player {
  public Object m_object;
  public int m_loop;

  /**
   * End of media reaches the sound through the platform's completion callback, not through a
   * registered listener.
   */
  public void removePlayerListener(PlayerListener listener) {}

  /**
   * -1 loops until stopped, which the platform does itself. Other counts are the caller's to keep:
   * it starts the sound again at each end of media.
   */
  public void setLoopCount(int count) { m_loop = count == -1 ? 1 : 0; }

  /**
   * The time is in microseconds; the platform seeks in milliseconds.
   */
  public void setMediaTime(long now) { X.m_sys.xAudioSeek(this, (int) (now / 1000)); }

  public void start() { X.m_sys.xAudioStart(this); }

  public void stop() { X.m_sys.xAudioStop(this); }
}
