/*
 * Player and Manager route every audio call through it, and RecordStore keeps its files with it;
 * LoaderTest swaps in a proxy that serves scene bytes from xResOpen and records the pixels passed
 * to xImageRgba.
 */
package x;

import java.io.InputStream;

import javax.microedition.media.Player;

import altaria.microedition.m3g.Appearance;
import altaria.microedition.m3g.Background;
import altaria.microedition.m3g.Camera;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.IndexBuffer;
import altaria.microedition.m3g.Transform;
import altaria.microedition.m3g.VertexBuffer;

/**
 * Platform services: resources, time, rendering, images, audio and files. X.m_sys holds the one
 * implementation.
 */
public interface Xsys {
  Player xAudioCreate(String filename);
  boolean xAudioIsPlaying(Player player);
  void xAudioRelease(Player player);
  /**
   * The time is in milliseconds; Player.setMediaTime divides its microseconds by 1000.
   */
  void xAudioSeek(Player player, int ms);
  void xAudioStart(Player player);
  void xAudioStop(Player player);
  void xExited();
  /**
   * RecordStore reads only the four-byte length first, then reads again into an array of that
   * size; false means no file.
   */
  boolean xFileRead(String filename, byte[] data);
  /**
   * On false, RecordStore throws RecordStoreException.
   */
  boolean xFileWrite(String filename, byte[] data);
  void xImageDecode(Image2D image, byte[] data);
  void xImageRgba(Image2D image, byte[] data, int width, int height);
  void xMeshDelete(Xmesh mesh);
  void xRenderBegin();
  void xRenderCamera(Camera camera);
  void xRenderClear(Background b);
  void xRenderEnd();
  void xRenderMesh(VertexBuffer vb, IndexBuffer ib, Appearance a, Transform m);
  InputStream xResOpen(String filename);
  long xTimeMs();
  void xUrlShow(String url);
  void xWait(int ms);
}
