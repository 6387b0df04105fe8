/*
 * Drives a started game through surface size changes and checks that the layout follows: the
 * camera aspect ratio, the HUD's button row, the radar's x position and an open menu. Sizes reach
 * the game only through size, which hands the new width and height to each callback on
 * Robolectric's fake surface holder. Because of that, every check after a resize polls with
 * waitFor rather than asserting at once.
 */
package app;

import static android.view.KeyEvent.KEYCODE_BACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Mesh;

import x.X;

@RunWith(RobolectricTestRunner.class)
public class ResizeTest extends GameTest {
  void size(int w, int h) {
    SurfaceHolder holder = play.view.getHolder();
    for (SurfaceHolder.Callback callback : shadowOf(play.view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceChanged(holder, PixelFormat.RGB_565, w, h);
    }
  }

  float ratio(Object camera) { return (Float) Play.get(camera, "m_ratio"); }

  float radarX() {
    float[] at = new float[3];
    play.app.m_radar.m_mesh.getTranslation(at);
    return at[0];
  }

  /** The left edge of the menu's first item. */
  static int left(Group menu) { return ((Mesh) menu.getChild(0)).m_vb.m_verts.m_short[0]; }

  @Test
  public void resizing() {
    play = Play.start();
    App app = play.app;
    play.newGame(App.ACE_ALLIED);
    // The start size is 800 by 480, so the ratio is about 1.667, the HUD row sits at 480 - 64 - 96
    // = 320, and the radar sits at 800 - 256 = 544.
    assertEquals(800 / 480f, ratio(app.xCamera), 0.01f);
    assertEquals(320, app.m_guiy);
    assertEquals(800 - 256, radarX(), 0);
    // portrait: the canvas, the cameras, the HUD and the radar follow
    size(480, 800);
    play.waitFor("portrait", () -> X.xScreenWidth == 480 && X.xScreenHeight == 800);
    assertEquals(480, play.midlet.m_canvas.getWidth());
    assertEquals(800, play.midlet.m_canvas.getHeight());
    play.waitFor("cameras", () -> Math.abs(ratio(app.xCamera) - 0.6f) < 0.01f && Math.abs(ratio(Play.get(app, "m_spriteCamera")) - 0.6f) < 0.01f);
    // The same layout at 800 high puts the HUD row at 800 - 64 - 96 = 640.
    play.waitFor("HUD buttons", () -> app.m_guiy == 800 - 64 - 96);
    play.waitFor("radar", () -> radarX() == 480 - 256);
    // an open menu is built again at the new size
    play.key(KEYCODE_BACK);
    Group menu = play.waitForMenu('C');
    int portraitLeft = left(menu);
    size(800, 480);
    play.waitFor("menu rebuilt", () -> play.menu() != null && play.menu() != menu && Play.item(play.menu(), 'C') != null);
    Group landscape = play.menu();
    assertNotSame(menu, landscape);
    // Widening by 320 centres the rebuilt menu, so its first item moves right by (800 - 480) / 2 =
    // 160.
    assertEquals(portraitLeft + (800 - 480) / 2, left(landscape));
  }
}
