package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import altaria.microedition.m3g.AppView;
import altaria.microedition.m3g.Group;
import altaria.microedition.m3g.Image2D;
import altaria.microedition.m3g.Mesh;
import altaria.microedition.m3g.Node;
import altaria.microedition.m3g.Texture2D;
import altaria.microedition.m3g.VertexArray;
import altaria.microedition.m3g.VertexBuffer;

import com.telbevex.tar.AppActivity;
import com.telbevex.tar.AppActivityTV;

import x.X;
import x.Xevent;
import x.Xmidlet;
import x.Xsound;

/**
 * Starts the game as a device does and plays it: the activity is built and resumed, its surface
 * created and sized through the view's SurfaceHolder callbacks and its window focused, and the
 * game's own thread runs. Keys and touches go in as the device sends them.
 */
public class Play {
  static final String[] SOUNDS = { "collide", "engine", "engine2", "hit", "miss", "music2", "music3", "shoot",
      "shoot50", "stinger", "stinger5", "turret2" };

  public final ActivityController<? extends Activity> controller;
  public final Activity activity;
  public final AppView view;
  public final Xmidlet midlet;
  public final App app;

  Play(Class<? extends Activity> type) {
    // a new process: the static flags start cleared
    X.xSoundOff = X.xMusicOff = X.m_touch = X.m_gtv = X.m_atv = false;
    X.m_difficulty = X.m_enemies = X.m_egen = 0;
    Xsound.m_pause = false;
    setStatic(EGLContext.getEGL().getClass(), "m_frames", 0);
    sounds();
    controller = Robolectric.buildActivity(type).setup();
    activity = controller.get();
    view = (AppView) get(activity, "m_view");
    midlet = (Xmidlet) get(view, "m_midlet");
    app = (App) midlet.m_canvas.m_app;
    bridge();
    SurfaceHolder holder = view.getHolder();
    for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.RGB_565, 800, 480);
    }
    controller.windowFocusChanged(true);
  }

  public static Play start() { return new Play(AppActivity.class); }

  /** AppActivityTV on a device without a touchscreen, a Google TV when googleTv is set. */
  public static Play startTv(boolean googleTv) {
    RuntimeEnvironment.setQualifiers("+notouch");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("com.google.android.tv", googleTv);
    return new Play(AppActivityTV.class);
  }

  /** Ends the game loop as the platform does, and waits for the game to finish the activity. */
  public void stop() {
    view.stop();
    waitFor("game end", activity::isFinishing);
  }

  /** Lets the game run until the condition holds, delivering the main thread's callbacks. */
  public void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + gameStack() + screen());
      shadowOf(Looper.getMainLooper()).idle();
      sleep(5);
    }
  }

  /** What the sprites show and the last input, for a timeout's message. */
  String screen() {
    StringBuilder s = new StringBuilder();
    Group sprites = app.m_sprites.m_group;
    for (int i = 0; i < sprites.getChildCount(); i++) if (sprites.getChild(i) instanceof Mesh) s.append("\n  sprite ").append(text(sprites.getChild(i)));
    s.append("\n last " + Xevent.xEventLast().m_key + " " + Xevent.xEventLast().m_new);
    return s.toString();
  }

  /** Where the game's thread is, for a timeout's message. */
  static String gameStack() {
    StringBuilder s = new StringBuilder();
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      if (Arrays.toString(stack).contains("app.App.run")) {
        for (StackTraceElement e : stack) s.append("\n  game at ").append(e);
      }
    }
    return s.toString();
  }

  public void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Lets the game draw n more frames. */
  public void frames(int n) {
    int end = frames() + n;
    waitFor(n + " frames", () -> frames() >= end);
  }

  /**
   * From now on the view's GL calls are also written to the list, by name and arguments, until the
   * next context.
   */
  public List<String> recordGl() {
    List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    Object gl = get(view, "m_gl");
    set(view, "m_gl", Proxy.newProxyInstance(gl.getClass().getClassLoader(), new Class<?>[] { GL10.class, GL11.class },
        (proxy, method, args) -> {
          calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
          return method.invoke(gl, args);
        }));
    return calls;
  }

  /** Whether each vertex array of the mesh was uploaded in the view's current GL context. */
  public boolean uploaded(Mesh mesh) {
    int gen = (Integer) get(view, "m_glGen");
    return (Integer) get(mesh.m_vb.m_verts, "m_init") == gen && (Integer) get(mesh.getIndexBuffer(0), "m_init") == gen;
  }

  /** Frames swapped by the GL driver's stand-in, which is loaded outside the sandbox. */
  public static int frames() { return (Integer) getStatic(EGLContext.getEGL().getClass(), "m_frames"); }

  /** Elements drawn by the GL driver's stand-in. */
  public static int elements() { return (Integer) getStatic(stub("com.google.android.gles_jni.GLImpl"), "m_elements"); }

  static Class<?> stub(String name) {
    try {
      return ClassLoader.getSystemClassLoader().loadClass(name);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  public void keyDown(int keyCode) { activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)); }

  public void keyUp(int keyCode) { activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)); }

  /** A press and release, once the game has read the press. */
  public void key(int keyCode) {
    keyDown(keyCode);
    waitFor("key read", () -> Xevent.xEventLast() == null || !Xevent.xEventLast().m_new);
    keyUp(keyCode);
  }

  public void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  public void tap(float x, float y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    touch(MotionEvent.ACTION_UP, x, y);
  }

  /** The open menu's items, or null when no menu is open. */
  public Group menu() {
    Group sprites = app.m_sprites.m_group;
    for (int i = sprites.getChildCount(); --i >= 0;) {
      Node n = sprites.getChild(i);
      if (n instanceof Group && ((Group) n).getChildCount() > 0 && ((Group) n).getChild(0).getUserID() != 0) return (Group) n;
    }
    return null;
  }

  /** The user id of the menu's selected item (drawn at full alpha), or 0. */
  public int selected() {
    Group menu = menu();
    for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
      Node item = menu.getChild(i);
      if ((Float) get(item, "m_alpha") == 1f) return item.getUserID();
    }
    return 0;
  }

  /**
   * Waits for a menu holding the item to open and finish fading in, when it takes input. A new
   * menu's group shows full alpha until its fade begins, so the alpha must hold over a few frames.
   */
  public Group waitForMenu(int item) {
    for (;;) {
      waitFor("menu with " + (char) item, () -> {
        Group menu = menu();
        return menu != null && item(menu, item) != null && (Float) get(menu, "m_alpha") == 1f;
      });
      Group menu = menu();
      frames(3);
      if (menu() == menu && (Float) get(menu, "m_alpha") == 1f) return menu;
    }
  }

  /**
   * Waits for the game to be back in play after the main menu: the menu leaves the sprites before
   * its fade ends, and the menu clears turret mode only once it has returned.
   */
  public void waitForGame() { waitFor("back in the game", () -> menu() == null && !app.m_turretTouch); }

  public static Node item(Group menu, int item) {
    for (int i = 0; i < menu.getChildCount(); i++) if (menu.getChild(i).getUserID() == item) return menu.getChild(i);
    return null;
  }

  /** Taps a menu item inside its top left corner. */
  public void tapItem(int item) {
    short[] xyz = ((Mesh) item(menu(), item)).m_vb.m_verts.m_short;
    tap(xyz[0] + 8, X.xScreenHeight - 1 - xyz[1] + 8);
  }

  /** The user ids of the menu's items, in order. */
  public static String ids(Group menu) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < menu.getChildCount(); i++) s.append((char) menu.getChild(i).getUserID());
    return s.toString();
  }

  /** Whether a sprite on screen shows the text, spaces left out. */
  public boolean shows(String text) {
    Group sprites = app.m_sprites.m_group;
    for (int i = 0; i < sprites.getChildCount(); i++) {
      if (sprites.getChild(i) instanceof Mesh && text(sprites.getChild(i)).contains(text)) return true;
    }
    return false;
  }

  /** The glyphs a sprite mesh shows, spaces left out. */
  public String text(Node mesh) {
    StringBuilder s = new StringBuilder();
    for (int id : records(mesh)) if (id >= 0 && id < 92) s.append((char) ('!' + id));
    return s.toString();
  }

  /** How many quads of a sprite mesh show the atlas record. */
  public int count(Node mesh, int record) {
    int n = 0;
    for (int id : records(mesh)) if (id == record) n++;
    return n;
  }

  /** The atlas record each shown quad of a sprite mesh draws, -1 for none. */
  int[] records(Node mesh) {
    VertexBuffer vb = ((Mesh) mesh).m_vb;
    VertexArray tcoords = (VertexArray) get(vb, "m_tcoords");
    if (tcoords == null) return new int[0];
    short[] uv = tcoords.m_short;
    short[] xyz = vb.m_verts.m_short;
    short[] xywh = (short[]) get(app.m_sprites, "m_xywh");
    int[] ids = new int[uv.length / 8];
    for (int q = 0; q < ids.length; q++) {
      boolean shown = false;
      for (int k = q * 16; k < q * 16 + 16; k++) shown |= xyz[k] != 0;
      ids[q] = -1;
      for (int r = 0; shown && r < (Integer) get(app.m_sprites, "m_n"); r++) {
        if (xywh[r * 4] == uv[q * 8] && xywh[r * 4 + 1] == uv[q * 8 + 1]) {
          ids[q] = r;
          break;
        }
      }
    }
    return ids;
  }

  /** Whether a sprite shows the image, by its resource name. */
  public boolean showsImage(String name) {
    Group sprites = app.m_sprites.m_group;
    for (int i = 0; i < sprites.getChildCount(); i++) {
      Node n = sprites.getChild(i);
      if (n instanceof Mesh) {
        Texture2D t = ((Mesh) n).getAppearance(0).getTexture(0);
        if (t != null && name.equals(((Image2D) get(t, "m_image")).m_filename)) return true;
      }
    }
    return false;
  }

  /** From the main menu, once it opens: a new campaign for the side, through the map screen into play. */
  public void newGame(int side) {
    waitForMenu('N');
    tapItem('N');
    waitForMenu('G');
    tapItem("AGS".charAt(side));
    waitFor("map screen", () -> app.xWorld.m_child == null);
    key(KeyEvent.KEYCODE_DPAD_CENTER);
    waitFor("play", () -> app.xWorld.m_child != null && !app.m_turretTouch);
    // the level is set up after the map screen, before the next frame
    frames(3);
  }

  /** Each placeholder sound plays for as long as its WAV data lasts. */
  static void sounds() {
    Resources res = RuntimeEnvironment.getApplication().getResources();
    for (String name : SOUNDS) {
      int id = res.getIdentifier(name, "raw", "com.telbevex.tar");
      try (InputStream in = res.openRawResource(id)) {
        byte[] wav = in.readAllBytes();
        int rate = (wav[28] & 255) | (wav[29] & 255) << 8 | (wav[30] & 255) << 16;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.telbevex.tar/" + id),
            new ShadowMediaPlayer.MediaInfo((wav.length - 44) * 1000 / rate, 0));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * The J2ME layer under javax.microedition is loaded outside Robolectric's sandbox, with its own
   * copy of X; its X.m_sys hands the calls on to this view.
   */
  void bridge() {
    try {
      ClassLoader system = ClassLoader.getSystemClassLoader();
      Class<?> sys = system.loadClass("x.Xsys");
      Object handler = Proxy.newProxyInstance(system, new Class<?>[] { sys },
          (proxy, method, args) -> AppView.class.getMethod(method.getName(), method.getParameterTypes()).invoke(view, args));
      system.loadClass("x.X").getField("m_sys").set(null, handler);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public static Object get(Object o, String name) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        continue;
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name);
  }

  public static void set(Object o, String name, Object value) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
        return;
      } catch (NoSuchFieldException e) {
        continue;
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("no field " + name);
  }

  static Object getStatic(Class<?> c, String name) {
    try {
      return c.getField(name).get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void setStatic(Class<?> c, String name, Object value) {
    try {
      c.getField(name).set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
