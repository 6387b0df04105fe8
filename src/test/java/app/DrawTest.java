package app;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Texture2D;

import t.Tsquare;

import x.X;
import x.Xquads;

@RunWith(RobolectricTestRunner.class)
public class DrawTest extends GameTest {
  boolean textureUploaded(Texture2D t) { return (Integer) Play.get(t, "m_init") == (Integer) Play.get(play.view, "m_glGen"); }

  static Image2D image(Texture2D t) { return (Image2D) Play.get(t, "m_image"); }

  /** The first mesh under the node. */
  static Mesh mesh(Node n) {
    if (n instanceof Mesh) return (Mesh) n;
    for (int i = 0; i < ((Group) n).getChildCount(); i++) {
      Mesh m = mesh(((Group) n).getChild(i));
      if (m != null) return m;
    }
    return null;
  }

  static int count(List<String> calls, String call) {
    int n = 0;
    synchronized (calls) {
      for (String c : calls) if (c.startsWith(call)) n++;
    }
    return n;
  }

  @Test
  public void drawing() {
    Tank tank = allied(80);
    App app = play.app;
    tank.m_shells = 5;
    List<String> calls = play.recordGl();
    // driving raises dust, a hit player smokes, a shot flies, and low supplies bring the truck
    play.keyDown(KEYCODE_DPAD_UP);
    play.frames(30);
    play.keyUp(KEYCODE_DPAD_UP);
    tank.burn();
    play.key(KEYCODE_DPAD_CENTER);
    play.waitFor("a shot", () -> FireTest.shotOf(tank) != null);
    Shot shot = FireTest.shotOf(tank);
    play.waitFor("the truck", () -> app.m_truck.m_group.isRenderingEnabled());
    play.frames(5);
    // each frame clears with the world's black background and sets the camera's projection
    assertTrue(calls.contains("glClearColor[0.0, 0.0, 0.0, 1.0]"));
    assertTrue(calls.contains("glClear[" + (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT) + "]"));
    assertTrue(count(calls, "glFrustumf") >= 2 * 5);
    List<String> far = new ArrayList<>();
    synchronized (calls) {
      for (String c : calls) if (c.startsWith("glFrustumf") && c.endsWith(", 1.0, 181.0]")) far.add(c);
    }
    assertTrue("the world camera's near and far planes", far.size() >= 5);
    // terrain, tank, truck, dust, smoke, shot, sky and sprites all went through xRenderMesh
    Mesh terrain = null;
    for (Tsquare s : app.m_terrain.m_t) if (s != null && s.m_group.isRenderingEnabled()) terrain = mesh(s.m_group);
    assertTrue("terrain", play.uploaded(terrain));
    assertTrue("tank", play.uploaded(mesh(tank.m_group)));
    assertTrue("truck", play.uploaded(mesh(app.m_truck.m_group)));
    assertTrue("dust and smoke", play.uploaded(tank.m_dust.m_mesh));
    assertTrue("shot", play.uploaded(shot.m_p.m_mesh));
    assertTrue("sky", play.uploaded(app.m_sky.m_mesh));
    assertTrue("sprites", play.uploaded(app.m_ui.m_mesh));
    assertTrue(count(calls, "glDrawElements") > 10 * 5);
    // textures come from the raw resources through the Loader: the sky a JPEG, the atlas a PNG
    Texture2D sky = app.m_sky.m_appearance.getTexture(0);
    assertTrue(textureUploaded(sky));
    assertEquals(256, image(sky).m_width);
    assertEquals(128, image(sky).m_height);
    Texture2D atlas = app.m_sprites.m_ap.getTexture(0);
    assertTrue(textureUploaded(atlas));
    assertEquals(512, image(atlas).m_width);
    // the atlas asks for filtering: linear
    assertEquals(Texture2D.FILTER_LINEAR, Play.get(atlas, "m_imageFilter"));
    // in a still scene, the open menu, nothing is uploaded again, and the menu blends
    play.key(KEYCODE_BACK);
    play.waitForMenu('C');
    play.frames(5);
    calls.clear();
    play.frames(30);
    assertEquals(0, count(calls, "glGenBuffers") + count(calls, "glGenTextures") + count(calls, "glBufferData"));
    assertTrue(count(calls, "glBlendFunc[770, 771]") > 0);
    // the fade at the end of a level blends too
    play.tapItem('C');
    play.waitForGame();
    X.m_enemies = 0;
    play.waitFor("fade", () -> play.showsImage("fade"));
    calls.clear();
    play.frames(10);
    assertTrue(count(calls, "glBlendFunc[770, 771]") > 0);
    // additive alpha adds the source, weighted by its alpha, to what is drawn
    Xquads.apAlphaPre(app.m_sky.m_appearance);
    calls.clear();
    play.frames(5);
    assertTrue(count(calls, "glBlendFunc[770, 1]") > 0);
  }

  /** The surface goes and comes back, as when the game leaves the screen and returns. */
  void newSurface() {
    SurfaceHolder holder = play.view.getHolder();
    for (SurfaceHolder.Callback callback : shadowOf(play.view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceDestroyed(holder);
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
    }
  }

  @Test
  public void surfaceAndContext() {
    play = Play.start();
    App app = play.app;
    Group menu = play.waitForMenu('C');
    int gen = (Integer) Play.get(play.view, "m_glGen");
    Texture2D atlas = app.m_sprites.m_ap.getTexture(0);
    assertTrue(textureUploaded(atlas));
    // the surface goes and comes back: a new context, everything uploaded anew
    newSurface();
    play.waitFor("new context", () -> (Integer) Play.get(play.view, "m_glGen") == gen + 1 && textureUploaded(atlas)
        && play.uploaded(app.m_ui.m_mesh) && play.uploaded((Mesh) menu.getChild(0)));
    // EGL reports the context lost after a swap
    EGL10 egl = (EGL10) Play.get(play.view, "mEgl");
    boolean[] lost = { false };
    Play.set(play.view, "mEgl", Proxy.newProxyInstance(egl.getClass().getClassLoader(), new Class<?>[] { EGL10.class },
        (proxy, method, args) -> {
          if (method.getName().equals("eglGetError") && !lost[0]) {
            lost[0] = true;
            return EGL11.EGL_CONTEXT_LOST;
          }
          return method.invoke(egl, args);
        }));
    play.waitFor("context rebuilt", () -> (Integer) Play.get(play.view, "m_glGen") == gen + 2 && textureUploaded(atlas)
        && play.uploaded(app.m_ui.m_mesh));
    // a deleted sprite's buffers are freed: the menu's items, when it closes
    List<String> calls = play.recordGl();
    play.tapItem('C');
    play.waitFor("the items' buffers freed", () -> {
      for (int i = 0; i < menu.getChildCount(); i++) {
        Mesh item = (Mesh) menu.getChild(i);
        if ((Integer) Play.get(item.m_vb.m_verts, "m_init") != 0 || (Integer) Play.get(item.getIndexBuffer(0), "m_init") != 0) return false;
      }
      return true;
    });
    assertEquals(3 * menu.getChildCount(), count(calls, "glDeleteBuffers"));
    // a menu not drawn since the surface came back holds names of the old context: none is deleted
    play.waitForGame();
    play.key(KEYCODE_BACK);
    Group menu2 = play.waitForMenu('C');
    menu2.setRenderingEnable(false);
    newSurface();
    play.waitFor("newer context", () -> (Integer) Play.get(play.view, "m_glGen") == gen + 3 && textureUploaded(atlas));
    List<String> calls2 = play.recordGl();
    play.tapItem('C');
    play.waitFor("the menu closed", () -> (Integer) Play.get(((Mesh) menu2.getChild(0)).m_vb.m_verts, "m_init") == 0);
    assertEquals(0, count(calls2, "glDeleteBuffers"));
  }
}
