/*
 * Adapts an engine's system interface to Android. Key, touch, trackball and generic motion input
 * becomes queued Xevent events, MediaPlayer backs audio, private files and raw resources back
 * storage, and OpenGL ES 1.1 through EGL backs rendering. A frame runs as xRenderBegin, then any
 * xRenderCamera, xRenderClear and xRenderMesh calls, then xRenderEnd, and every drawing call does
 * nothing unless xRenderBegin set m_paint. Surface callbacks and context loss only clear the
 * m_glInit and m_glInitSurface flags, and the next xRenderBegin rebuilds what they mark stale.
 * Each rebuild raises m_glGen, and every buffer and texture records the generation it was uploaded
 * under, so names from a dead context are regenerated rather than reused.
 */
package altaria.microedition.m3g;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import static x.X.*;
import x.Xcanvas;
import x.Xevent;
import x.Xmesh;
import x.Xmidlet;
import x.Xsound;
import x.Xsys;

public class AppView extends SurfaceView implements Xsys,
        SurfaceHolder.Callback, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Compile-time switch: when true, the depth function is set at surface setup and every clear
     * also clears the depth buffer.
     */
    static final boolean DEPTH = true;
    /**
     * Compile-time switch: when false, normals are fed to GL as the vertex array's own bytes or
     * shorts rather than as floats.
     */
    static final boolean FLOAT_NORMALS = false;
    /**
     * A w component of 0 makes GL treat LIGHT0 as a directional light shining along this vector,
     * not as a point at this position.
     */
    static final float[] m_lightDir = { 0.0f, 1.0f, 1.0f, 0.0f };

    Xmidlet m_midlet;
    Activity m_activity;
    SurfaceHolder m_surfaceHolder;
    GL10 m_gl;

    BitmapFactory.Options m_options;
    boolean m_focus;
    boolean m_pause;
    boolean m_glInit;
    /**
     * Counts EGL context creations and starts at 0, so a resource whose m_init is 0 never matches
     * a live generation and is always uploaded again.
     */
    int m_glGen;
    boolean m_glInitSurface;
    /**
     * Volatile because surfaceDestroyed polls it from the surface callback while a frame may be
     * drawing elsewhere; true from a successful xRenderBegin until xRenderEnd.
     */
    volatile boolean m_paint;
    int m_width, m_height;
    /**
     * Last hover position in the scaled units used by onGenericMotionEvent, kept to turn each
     * hover sample into a relative delta.
     */
    float m_mx, m_my;
    float m_trackx, m_tracky;
    /**
     * Last touch point, used as the anchor for the next drag delta.
     */
    int m_dragx, m_dragy;
    /**
     * Axis-driven digit key currently reported as held, or 0 when none is held.
     */
    char m_key2;
    CompositingMode m_cmDefault;
    PolygonMode m_pmDefault;
    /**
     * Largest per-event drag step, in pixels on either axis, that is still reported as a drag.
     */
    static final int BIGDRAG = 100;
    /**
     * Scratch transform reused for every matrix that must be transposed before glLoadMatrixf, so
     * drawing allocates nothing per call.
     */
    Transform m_t;

    public AppView(Context context, Xmidlet midlet) {
        super(context);
        m_activity = (Activity) context;
        init(midlet);
    }

    /**
     * Reads and clears the EGL error after a buffer swap. A lost context or bad current surface
     * clears m_glInit, so the next xRenderBegin tears down EGL and builds it again. Other errors
     * are ignored.
     */
    private void glErrCheck() {
        int error = mEgl.eglGetError();
        if (error == EGL10.EGL_SUCCESS)
            ;
        else if (error == EGL11.EGL_CONTEXT_LOST
                || error == EGL10.EGL_BAD_CURRENT_SURFACE) {
            m_glInit = false;
        }
    }

    /**
     * Deletes the GL buffer named in slot 0 and zeroes the slot, so a second call, or a call on a
     * never-uploaded array, does nothing.
     */
    private void glFreeBuffer(int[] glId) {
        if (glId != null) {
            if (glId[0] != 0) {
                ((GL11) m_gl).glDeleteBuffers(1, glId, 0);
                glId[0] = 0;
            }
        }
    }

    /**
     * Frees the array's buffer only if it was uploaded under the current generation. Resetting
     * m_init to 0 forces a fresh glGenBuffers on the next glVa, because no live generation is 0.
     */
    private void glFreeVa(VertexArray va) {
        if (va != null) {
            int[] glId = (int[]) va.m_impl;
            // names from an older context are not this context's to delete
            if (va.m_init == m_glGen)
                glFreeBuffer(glId);
            va.m_init = 0;
        }
    }

    /**
     * Returns the GL element buffer name for the index buffer, or 0 for null. A new name is
     * generated only when the recorded generation differs from m_glGen. A set m_update flag alone
     * re-uploads into the existing name.
     */
    private int glIb(IndexBuffer ib) {
        int id;
        if (ib == null)
            id = 0;
        else {
            int[] glId = (int[]) ib.m_impl;
            // True for a buffer never uploaded or uploaded under an older context; either way the
            // old name cannot be used.
            boolean init = (ib.m_init != m_glGen);
            if (init || ib.m_update) {
                if (glId == null) {
                    glId = new int[1];
                    ib.m_impl = glId;
                }
                GL11 gl = (GL11) m_gl;
                if (init) {
                    gl.glGenBuffers(1, glId, 0);
                }
                gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, glId[0]);
                // Indices are 16-bit, so the byte size is the index count doubled; for example 36
                // indices upload 72 bytes.
                gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, ib.m_n << 1,
                        ShortBuffer.wrap(ib.m_short), GL11.GL_STATIC_DRAW);
                ib.m_init = m_glGen;
                ib.m_update = false;
            }
            id = glId[0];
        }
        return id;
    }

    /**
     * Uploads a vertex array into a GL array buffer and returns its name, or 0 for null. It picks
     * the first storage present in the order float, short, byte and sizes the upload by element
     * width: limit × 4 for floats, × 2 for shorts, × 1 for bytes. Like glIb, it generates a new
     * name only on a generation change and otherwise overwrites the existing buffer's contents.
     */
    private int glVa(VertexArray va) {
        int id;
        if (va == null)
            id = 0;
        else {
            int[] glId = (int[]) va.m_impl;
            boolean init = (va.m_init != m_glGen);
            if (init || va.m_update) {
                if (glId == null) {
                    glId = new int[1];
                    va.m_impl = glId;
                }
                GL11 gl = (GL11) m_gl;
                if (init) {
                    gl.glGenBuffers(1, glId, 0);
                }
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, glId[0]);
                FloatBuffer fb = va.m_float;
                if (fb != null) {
                    // The float buffer is rewound so glBufferData reads from the first element.
                    fb.position(0);
                    gl.glBufferData(GL11.GL_ARRAY_BUFFER, fb.limit() << 2, fb,
                            GL11.GL_STATIC_DRAW);
                } else {
                    ShortBuffer sb = va.m_sb;
                    if (sb != null) {
                        gl.glBufferData(GL11.GL_ARRAY_BUFFER, sb.limit() << 1,
                                sb, GL11.GL_STATIC_DRAW);
                    } else {
                        ByteBuffer bb = va.m_bb;
                        gl.glBufferData(GL11.GL_ARRAY_BUFFER, bb.limit(), bb,
                                GL11.GL_STATIC_DRAW);
                    }
                }
                va.m_init = m_glGen;
                va.m_update = false;
            }
            id = glId[0];
        }
        return id;
    }

    /**
     * Variant upload that widens signed byte data to floats before storing it. Each byte b becomes
     * b × scale / 127, so with scale 2 a byte of 127 becomes 2.0 and a byte of -64 becomes about
     * -1.008. The name and generation handling matches glVa.
     */
    private int glVaFloat(VertexArray va, float scale) {
        int id;
        if (va == null)
            id = 0;
        else {
            int[] glId = (int[]) va.m_impl;
            boolean init = (va.m_init != m_glGen);
            if (init || va.m_update) {
                if (glId == null) {
                    glId = new int[1];
                    va.m_impl = glId;
                }
                GL11 gl = (GL11) m_gl;
                if (init) {
                    gl.glGenBuffers(1, glId, 0);
                }
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, glId[0]);
                byte[] b = va.m_byte;
                int len = b.length;
                float[] f = new float[len];

                float s = scale / 127f;
                for (int i = 0; i < len; i++) {
                    f[i] = b[i] * s;
                }
                gl.glBufferData(GL11.GL_ARRAY_BUFFER, len << 2,
                        FloatBuffer.wrap(f), GL11.GL_STATIC_DRAW);
                va.m_init = m_glGen;
                va.m_update = false;
            }
            id = glId[0];
        }
        return id;
    }

    /**
     * Returns 0 for keys with no mapping and no Unicode character. The key handlers then return
     * false, letting the system handle the key. Back and Menu both map to KEY_BACK. With Shift
     * held, the D-pad gives digit keys instead of the arrow keys.
     */
    private static int keyMap(int keycode, KeyEvent e) {
        char key;
        switch (keycode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
            key = KEY_BACK;
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            key = e.isShiftPressed() ? '2' : KEY_UP;
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            key = e.isShiftPressed() ? '8' : KEY_DOWN;
            break;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            key = e.isShiftPressed() ? '4' : KEY_LEFT;
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            key = e.isShiftPressed() ? '6' : KEY_RIGHT;
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_BUTTON_THUMBL:
        case KeyEvent.KEYCODE_BUTTON_THUMBR:
            key = KEY_A;
            break;
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            key = KEY_B;
            break;
        default:
            key = (char) e.getUnicodeChar();
            break;
        }
        return key;
    }

    // EGL

    EGL10 mEgl;
    EGLDisplay mEglDisplay;
    EGLSurface mEglSurface;
    EGLConfig mEglConfig;
    EGLContext mEglContext;

    /**
     * Releases EGL in dependency order: unbind the context from the surface, destroy the surface,
     * then the context, then terminate the display. Each handle is nulled so repeated calls skip
     * work already done. Clearing m_glInit makes the next xRenderBegin call glStart.
     */
    void glFinish() {
        EGL10 egl = mEgl;
        if (mEglSurface != null) {
            egl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = null;
        }
        if (mEglContext != null) {
            egl.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = null;
        }
        if (mEglDisplay != null) {
            egl.eglTerminate(mEglDisplay);
            mEglDisplay = null;
        }
        m_glInit = false;
    }

    /**
     * Creates a window surface for the current holder, makes the context current on it, and sets
     * fixed GL state: no dithering, LEQUAL depth test, fast fog and nicest perspective hints,
     * vertex arrays on, LIGHT0 with half-grey ambient. It must run after glStart, because it needs
     * mEglDisplay, mEglConfig and mEglContext. xRenderBegin calls it again after each size change.
     */
    void glInitSurface() {
        EGL10 egl = mEgl;
        // Any earlier surface is unbound and destroyed first, so only one window surface exists
        // for the context.
        if (mEglSurface != null) {
            egl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroySurface(mEglDisplay, mEglSurface);
            mEglSurface = null;
        }

        mEglSurface = egl.eglCreateWindowSurface(mEglDisplay, mEglConfig,
                m_surfaceHolder, null);
        egl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);

        GL10 gl = (GL10) mEglContext.getGL();
        m_gl = gl;
        // Before the first surfaceChanged the size is still 0, so the viewport keeps GL's default.
        if (m_width != 0) {
            gl.glViewport(0, 0, m_width, m_height);
        }

        gl.glDisable(GL10.GL_DITHER);
        if (DEPTH) {
            gl.glDepthFunc(GL10.GL_LEQUAL);
        }

        gl.glHint(GL10.GL_FOG_HINT, GL10.GL_FASTEST);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, new float[] { 0.5f, 0.5f,
                0.5f, 1.0f }, 0);
        // The light position is transformed by the modelview matrix in force when it is set;
        // loading identity first makes the direction fixed in eye space rather than following any
        // mesh transform.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, m_lightDir, 0);
        // Mesh transforms may scale, so unit normals are rescaled back to unit length for
        // lighting.
        gl.glEnable(GL10.GL_RESCALE_NORMAL);
    }

    /**
     * Initialises the default display and takes the first config that offers at least a 16-bit
     * depth buffer, then creates a context that shares with no other. Clearing m_glInitSurface
     * makes xRenderBegin attach a window surface next. The m_glGen increment marks every buffer
     * and texture from the previous context for re-upload.
     */
    void glStart() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        mEgl = egl;
        // Get to the default display.
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        mEglDisplay = dpy;

        int[] version = new int[2];
        egl.eglInitialize(dpy, version);

        int[] attrib_list = new int[] { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };

        int[] num_config = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(dpy, attrib_list, configs, 1, num_config);
        EGLConfig config = configs[0];
        mEglConfig = config;

        EGLContext context = egl.eglCreateContext(dpy, config,
                EGL10.EGL_NO_CONTEXT, null);
        mEglContext = context;

        m_glInitSurface = false;
        m_glGen++;
    }

    /**
     * Registers this view as the global system object through m_sys, reads the horizontal DPI into
     * xDPI, and subscribes to its own surface callbacks, so surfaceCreated, surfaceChanged and
     * surfaceDestroyed drive the GL flags.
     */
    public void init(Xmidlet midlet) {
        m_midlet = midlet;
        m_sys = this;
        Xevent.init();
        xDPI = (int) getResources().getDisplayMetrics().xdpi;
        setFocusable(true);
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        m_cmDefault = new CompositingMode();
        m_pmDefault = new PolygonMode();

        // Default modes stand in when an Appearance has no compositing or polygon mode of its own.
        m_t = new Transform();
    }

    // listener
    public void onCompletion(MediaPlayer mp) {
        Xsound sound = Xsound.m_sounds;
        for (; sound != null; sound = sound.m_next) {
            Player player = sound.m_player;
            if (player != null) {
                if (player.m_object == mp) {
                    sound.playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
                    return;
                }
            }
        }
    }

    /**
     * On a playback error the matching sound is marked not playing, its MediaPlayer released and
     * its Player dropped. Returning false lets MediaPlayer go on to call onCompletion, which then
     * finds no sound for this player.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Xsound sound = Xsound.m_sounds;
        for (; sound != null; sound = sound.m_next) {
            Player player = sound.m_player;
            if (player != null) {
                if (player.m_object == mp) {
                    sound.m_playing = false;
                    xAudioRelease(sound.m_player);
                    sound.m_player = null;
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * In m_gtv mode, hover positions become relative move events. Coordinates are scaled by 1/8
     * and the y delta is flipped so upward is positive; a hover from y 800 to 760 gives m_my 100
     * to 95, a delta of +5. In m_atv mode, the Z and RZ axes past ±0.5 act as digit keys, a
     * vertical push overriding a horizontal one. Only changes are queued: the old key as a
     * release, the new key as a press.
     */
    public boolean onGenericMotionEvent(MotionEvent e) {
        // Uses the values of m_gtv and m_atv as they come from the static X import.
        if (m_gtv) {
            if (e.getAction() == MotionEvent.ACTION_HOVER_ENTER
                    || e.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
                float x = e.getX() * 0.125f;
                float y = e.getY() * 0.125f;
                Xevent.xEventAdd(0, false, 0, 0, (int) (x - m_mx),
                        (int) (m_my - y));
                m_mx = x;
                m_my = y;
            }
        } else if (m_atv) {
            int key = 0;
            float x = e.getAxisValue(MotionEvent.AXIS_Z);
            if (x < -0.5f)
                key = '4';
            else if (x > 0.5f)
                key = '6';
            float y = e.getAxisValue(MotionEvent.AXIS_RZ);
            if (y < -0.5f)
                key = '2';
            else if (y > 0.5f)
                key = '8';

            if (key != m_key2) {
                if (m_key2 != 0)
                    Xevent.xEventAdd(m_key2, false, 0, 0, 0, 0);
                if (key != 0)
                    Xevent.xEventAdd(key, true, 0, 0, 0, 0);
                m_key2 = (char) key;
            }
        }
        // Always returns false, so the system still sees every generic motion event.
        return false;
    }

    // Key

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean key;
        int k = keyMap(keyCode, event);
        if (k != 0) {
            Xevent.xEventAdd(k, true, 0, 0, 0, 0);
            key = true;
        } else {
            key = false;
        }
        return key;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean key;
        int k = keyMap(keyCode, event);
        if (k != 0) {
            Xevent.xEventAdd(k, false, 0, 0, 0, 0);
            key = true;
        } else {
            key = false;
        }
        return key;
    }

    /**
     * In m_gtv mode, a touch down only presses KEY_A. Otherwise touches become touch, drag and
     * untouch events in pixels, with the y delta flipped so upward is positive. A second pointer
     * going down or up presses or releases KEY_A. Always returns true, so the view keeps receiving
     * the gesture.
     */
    public boolean onTouchEvent(MotionEvent e) {
        int x = (int) e.getX();
        int y = (int) e.getY();
        if (m_gtv) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                Xevent.xEventAdd(KEY_A, true, 0, 0, 0, 0);
            }
        } else {
            switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_dragx = x;
                m_dragy = y;
                Xevent.xEventAdd(KEY_TOUCH, true, x, y, 0, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // For example, a move from (10, 200) to (40, 150) reports dx 30 and dy 50.
                int dx = x - m_dragx;
                int dy = m_dragy - y;
                // drags that jump too far are ignored
                if ((dx <= -BIGDRAG) || (dx >= BIGDRAG) || (dy <= -BIGDRAG)
                        || (dy >= BIGDRAG)) {
                } else {
                    Xevent.xEventAdd(KEY_DRAG, true, x, y, dx, dy);
                }
                // The anchor moves even after an oversized jump, so the next small move measures
                // from the new point rather than being skipped as well.
                m_dragx = x;
                m_dragy = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Xevent.xEventAdd(KEY_UNTOUCH, true, x, y, 0, 0);
                m_dragx = x;
                m_dragy = y;
                break;
            case 261: // MotionEvent.ACTION_POINTER_DOWN:
                Xevent.xEventAdd(KEY_A, true, 0, 0, 0, 0);
                break;
            case 262: // MotionEvent.ACTION_POINTER_UP:
                Xevent.xEventAdd(KEY_A, false, 0, 0, 0, 0);
                break;
            }
        }
        return true;
    }

    /**
     * Trackball press and release map to KEY_A. Motion becomes a relative move with both axes
     * scaled by 6 and y flipped, so a roll of (0.5, -0.5) reports (3, 3).
     */
    public boolean onTrackballEvent(MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            Xevent.xEventAdd(KEY_A, true, 0, 0, 0, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            Xevent.xEventAdd(KEY_A, false, 0, 0, 0, 0);
            break;
        case MotionEvent.ACTION_MOVE:
            Xevent.xEventAdd(0, false, 0, 0, (int) (e.getX() * 6),
                    (int) (-6 * e.getY()));
            break;
        }
        return true;
    }

    /**
     * m_focus gates xRenderBegin, so no frame is drawn while the window lacks focus.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        m_focus = hasWindowFocus;
    }

    /**
     * m_pause also gates xRenderBegin; the midlet is paused or restarted to match.
     */
    public void pause(boolean pause) {
        m_pause = pause;
        if (pause)
            m_midlet.pauseApp();
        else
            m_midlet.startApp();
    }

    public void start() {
        m_midlet.startApp();
    }

    public void stop() {
        m_midlet.destroyApp(true);
    }

    /**
     * Passes the new size to the midlet's canvas, then clears m_glInitSurface so the next
     * xRenderBegin recreates the surface and sets the new viewport.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        m_width = w;
        m_height = h;
        Xcanvas canvas = m_midlet.m_canvas;
        canvas.m_width = w;
        canvas.m_height = h;
        canvas.sizeChanged(w, h);
        m_glInitSurface = false;
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // A new surface needs a full EGL restart, which the next xRenderBegin performs.
        m_glInit = false;
        m_surfaceHolder = holder;
    }

    /**
     * Blocks until any frame in progress reaches xRenderEnd, so the surface is not taken away
     * during a buffer swap. After this, m_surfaceHolder being null stops xRenderBegin from
     * starting frames.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // wait for a running frame to finish
        while (m_paint) {
            SystemClock.sleep(10);
        }
        m_surfaceHolder = null;
        m_glInit = false;
    }

    // Sys

    public void xAds(boolean top) {
    }

    /**
     * Resolves the name as a raw resource of this package and wraps a MediaPlayer in a Player. Any
     * failure, including a missing resource that makes MediaPlayer.create return null, is
     * swallowed and yields a null Player.
     */
    public Player xAudioCreate(String filename) {
        Player player = null;
        try {
            Context context = m_activity;
            Resources res = context.getResources();
            int id = res.getIdentifier(filename, "raw",
                    context.getPackageName());

            MediaPlayer mp = MediaPlayer.create(context, id);
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            player = new Player();
            player.m_object = mp;
        } catch (Throwable t) {
        }
        return player;
    }

    public boolean xAudioIsPlaying(Player player) {
        MediaPlayer mp = (MediaPlayer) player.m_object;
        return mp.isPlaying();
    }

    public void xAudioRelease(Player player) {
        MediaPlayer mp = (MediaPlayer) player.m_object;
        mp.release();
    }

    public void xAudioSeek(Player player, int ms) {
        MediaPlayer mp = (MediaPlayer) player.m_object;
        mp.seekTo(ms);
    }

    /**
     * Any positive loop count turns on endless looping; errors while starting are ignored.
     */
    public void xAudioStart(Player player) {
        MediaPlayer mp = (MediaPlayer) player.m_object;
        try {
            if (player.m_loop > 0) {
                mp.setLooping(true);
            }
            mp.start();
        } catch (Throwable t) {
        }
    }

    /**
     * Pausing and then seeking to 0 gives stop semantics, so the next xAudioStart plays from the
     * beginning.
     */
    public void xAudioStop(Player player) {
        MediaPlayer mp = (MediaPlayer) player.m_object;
        try {
            mp.pause();
            mp.seekTo(0);
        } catch (Throwable t) {
        }
    }

    /**
     * EGL is released before the activity finishes.
     */
    public void xExited() {
        glFinish();
        m_activity.finish();
    }

    /**
     * Reads at most data.length bytes of an app-private file with a single read call. The result
     * is true once open, read and close raise nothing, whatever the number of bytes read.
     */
    public boolean xFileRead(String filename, byte[] data) {
        boolean ok = false;
        try {
            InputStream is = m_activity.openFileInput(filename);
            is.read(data, 0, data.length);
            is.close();
            ok = true;
        } catch (Throwable t) {
        }
        return ok;
    }

    /**
     * Writes the whole array to an app-private file, replacing any earlier contents; the finally
     * block closes the stream even if the write throws.
     */
    public boolean xFileWrite(String filename, byte[] data) {
        boolean ok = false;
        try {
            OutputStream os = m_activity.openFileOutput(filename,
                    Context.MODE_PRIVATE);
            try {
                os.write(data, 0, data.length);
            } finally {
                os.close();
            }
            ok = true;
        } catch (Throwable t) {
        }
        return ok;
    }

    /**
     * Decodes the image bytes into a Bitmap kept in m_impl. A bitmap with no reported config or
     * ARGB_8888 is tagged RGBA; any other config is tagged RGB.
     */
    public void xImageDecode(Image2D image, byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                m_options);
        Bitmap.Config c = bitmap.getConfig();
        if (c != Bitmap.Config.ARGB_8888 && c != null) {
            image.m_format = Image2D.RGB;
        } else {
            image.m_format = Image2D.RGBA;
        }
        image.m_width = bitmap.getWidth();
        image.m_height = bitmap.getHeight();
        image.m_impl = bitmap;
    }

    /**
     * Packs raw pixels into ARGB ints and wraps them in a Bitmap held in m_impl. For RGB, 3 bytes
     * per pixel fill an RGB_565 bitmap, so bytes 0x10, 0x20, 0x30 become 0x102030. Every other
     * format is read as 4 bytes per pixel in R, G, B, A order, stored ARGB_8888 and retagged RGBA.
     * The data must hold at least 3 or 4 × width × height bytes.
     */
    public void xImageRgba(Image2D image, byte[] data, int width, int height) {
        int l = width * height;
        int[] rgba = new int[l];
        Bitmap bitmap;
        if (image.m_format == Image2D.RGB) {
            int i = 0, j = 0;
            while (i < l) {
                int r = data[j++] & 0xff;
                int g = data[j++] & 0xff;
                int b = data[j++] & 0xff;
                rgba[i++] = (r << 16) | (g << 8) | b;
            }
            bitmap = Bitmap.createBitmap(rgba, width, height,
                    Bitmap.Config.RGB_565);
        } else {
            int i, j;
            for (i = j = 0; i < l; i++) {
                int r = data[j++] & 0xff;
                int g = data[j++] & 0xff;
                int b = data[j++] & 0xff;
                int a = data[j++] & 0xff;
                rgba[i] = (a << 24) | (r << 16) | (g << 8) | b;
            }
            bitmap = Bitmap.createBitmap(rgba, width, height,
                    Bitmap.Config.ARGB_8888);
            image.m_format = Image2D.RGBA;
        }
        image.m_impl = bitmap;
    }

    /**
     * Frees the GL buffers of a mesh's vertex arrays and index buffer. This runs only when both
     * surface dimensions exceed 240, and each buffer is deleted only when it belongs to the
     * current generation. Resetting m_init makes any later draw of the mesh upload again.
     */
    public void xMeshDelete(Xmesh mesh) {
        VertexBuffer vb = mesh.m_mesh.m_vb;
        if (vb != null) {
            if (m_width > 240 && m_height > 240) {
                glFreeVa(vb.m_verts);
                glFreeVa(vb.m_tcoords);
                glFreeVa(vb.m_colors);
                glFreeVa(vb.m_normals);

                IndexBuffer ib = mesh.m_mesh.m_ib;
                if (ib != null) {
                    int[] glId = (int[]) ib.m_impl;
                    if (ib.m_init == m_glGen)
                        glFreeBuffer(glId);
                    ib.m_init = 0;
                }
            }
        }
    }

    /**
     * Starts a frame only with a surface present, window focus and no pause. A context marked lost
     * or never created is torn down and rebuilt before the surface is set up, because
     * glInitSurface needs the new context. When the checks fail, m_paint stays false and every
     * later render call of the frame is skipped.
     */
    public void xRenderBegin() {
        if (m_surfaceHolder != null && m_focus && !m_pause) {
            m_paint = true;
            if (m_glInit == false) {
                glFinish();
                m_glInit = true;
                glStart();
            }
            if (m_glInitSurface == false) {
                glInitSurface();
                m_glInitSurface = true;
            }
        }
    }

    /**
     * Replaces the projection matrix. A generic camera matrix is transposed before loading because
     * glLoadMatrixf expects column-major order. Otherwise a perspective projection is built from
     * the camera's field of view, aspect ratio and clip planes.
     */
    public void xRenderCamera(Camera camera) {
        if (m_paint) {
            GL10 gl = m_gl;
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            if (camera.m_generic != null) {
                camera.m_generic.get(m_t.m);
                m_t.transpose();
                gl.glLoadMatrixf(m_t.m, 0);
            } else
                GLU.gluPerspective(gl, camera.m_fovy, camera.m_ratio,
                        camera.m_near, camera.m_far);
        }
    }

    public void xRenderClear(Background b) {
        if (m_paint) {
            GL10 gl = m_gl;
            // A mesh may have turned depth writes off, and glClear respects the depth mask, so
            // writes are enabled first for the depth clear to take effect.
            gl.glDepthMask(true);

            // With colour clearing off, only depth is cleared and the previous colour contents
            // stay.
            int m = 0;
            if (b.m_colorClearEnabled) {
                m = GL10.GL_COLOR_BUFFER_BIT;
                gl.glClearColor(b.m_r, b.m_g, b.m_b, 1f);
            }
            if (DEPTH) {
                m |= GL10.GL_DEPTH_BUFFER_BIT;
            }
            gl.glClear(m);
        }
    }

    /**
     * Presents the frame and checks for context loss, then clears m_paint, which lets a waiting
     * surfaceDestroyed continue.
     */
    public void xRenderEnd() {
        if (m_paint) {
            mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
            glErrCheck();
            m_paint = false;
        }
    }

    /**
     * Draws one indexed mesh. Buffers are uploaded or refreshed on demand, the texture is uploaded
     * if needed and its matrix set, compositing, culling and lighting state come from the
     * Appearance or the defaults, and the element buffer is drawn. State is set in full on each
     * call because meshes with different appearances share one context.
     */
    public void xRenderMesh(VertexBuffer vb, IndexBuffer ib, Appearance a,
            Transform m) {
        if (m_paint) {
            GL11 gl = (GL11) m_gl;

            boolean texture;

            Texture2D texture2D = a.m_texture;
            texture = texture2D != null;

            VertexArray va;
            int verts = glVa(vb.m_verts);
            // Texture coordinates are uploaded only for textured meshes, so untextured ones never
            // create that buffer.
            int tcoords = texture ? glVa(vb.m_tcoords) : 0;
            int colors = glVa(vb.m_colors);
            int normals = glVa(vb.m_normals);
            int indices = glIb(ib);

            if (texture) {
                gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                gl.glEnable(GL10.GL_TEXTURE_2D);
                gl.glActiveTexture(GL10.GL_TEXTURE0);

                int[] texId = (int[]) texture2D.m_impl;
                boolean glInit = (texture2D.m_init != m_glGen);
                // Fast path: a texture uploaded under this generation and not marked for update is
                // only bound.
                if (!glInit && texture2D.m_update == false) {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, texId[0]);
                } else {
                    if (texId == null) {
                        texId = new int[1];
                        texture2D.m_impl = texId;
                    }
                    if (glInit) {
                        gl.glGenTextures(1, texId, 0);
                    }
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, texId[0]);
                    // filters
                    gl.glTexParameterf(
                            GL10.GL_TEXTURE_2D,
                            GL10.GL_TEXTURE_WRAP_S,
                            texture2D.m_wrapS == Texture2D.WRAP_REPEAT ? GL10.GL_REPEAT
                                    : GL10.GL_CLAMP_TO_EDGE);
                    gl.glTexParameterf(
                            GL10.GL_TEXTURE_2D,
                            GL10.GL_TEXTURE_WRAP_T,
                            texture2D.m_wrapT == Texture2D.WRAP_REPEAT ? GL10.GL_REPEAT
                                    : GL10.GL_CLAMP_TO_EDGE);

                    // A bitmap already decoded in memory is preferred; otherwise the image is
                    // decoded from its raw resource.
                    Bitmap bitmap = (Bitmap) texture2D.m_image.m_impl;
                    if (bitmap == null && texture2D.m_image.m_filename != null) {
                        InputStream png = xResOpen(texture2D.m_image.m_filename);
                        bitmap = BitmapFactory.decodeStream(png);
                        try {
                            png.close();
                        } catch (Throwable t) {
                        }
                    }

                    boolean mipmap = false;
                    // Magnification uses linear or nearest sampling. Minification matches it
                    // unless mip levels are requested: a nearest level filter gives
                    // LINEAR_MIPMAP_NEAREST and any other gives LINEAR_MIPMAP_LINEAR, with GL
                    // generating the levels.
                    int mag = texture2D.m_imageFilter == Texture2D.FILTER_LINEAR ? GL10.GL_LINEAR
                            : GL10.GL_NEAREST;
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                            GL10.GL_TEXTURE_MAG_FILTER, mag);
                    boolean mips = texture2D.m_levelFilter != Texture2D.FILTER_BASE_LEVEL;
                    int min = mag;
                    if (mips) {
                        switch (texture2D.m_levelFilter) {
                        case Texture2D.FILTER_NEAREST:
                            min = GL10.GL_LINEAR_MIPMAP_NEAREST;
                            break;
                        default:
                            min = GL10.GL_LINEAR_MIPMAP_LINEAR;
                            break;
                        }
                        mipmap = true;
                        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                                GL11.GL_GENERATE_MIPMAP, 1f);
                    }

                    gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                            GL10.GL_TEXTURE_MIN_FILTER, min);

                    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

                    // build the mip levels by hand when not generated
                    if (mips && mipmap == false) {
                        int level = 1;
                        Bitmap map = bitmap;
                        int w = bitmap.getWidth() >> 1;
                        while (w > 0) {
                            Bitmap bitmap2 = Bitmap.createScaledBitmap(map, w,
                                    w, true);
                            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level,
                                    bitmap2, 0);
                            if (level != 1) {
                                map.recycle();
                            }
                            map = bitmap2;
                            w >>= 1;
                            level++;
                        }
                        map.recycle();
                    }
                    // File-backed images drop their bitmap after upload to save memory, so the
                    // next re-upload decodes the resource again.
                    if (texture2D.m_image.m_filename != null) {
                        texture2D.m_image.m_impl = null;
                        bitmap.recycle();
                    }

                    texture2D.m_init = m_glGen;
                    texture2D.m_update = false;
                }
                // GL applies the translate before the scale to each coordinate, so a coordinate
                // becomes s × t + bias; with scale 1/256 and no bias, 128 becomes 0.5.
                gl.glMatrixMode(GL10.GL_TEXTURE);
                gl.glLoadIdentity();

                float[] t = vb.m_tbias;
                if (t != null) {
                    gl.glTranslatef(t[0], t[1], t[2]);
                }
                float s = vb.m_tscale;
                if (s != 1f) {
                    gl.glScalef(s, s, 1f);
                }

                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, tcoords);
                // Two components are read per vertex; a stride of 8 bytes steps over records
                // stored with three components, while 0 means tightly packed pairs.
                gl.glTexCoordPointer(2, vb.m_tcoords.m_byte != null ? GL10.GL_BYTE
                        : GL10.GL_SHORT, vb.m_tcoords.m_numComponents == 3 ? 8
                        : 0, 0);
            } else {
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            }

            // A missing compositing mode falls back to the default instance made in init.
            CompositingMode cm = a.m_cm;
            if (cm == null)
                cm = m_cmDefault;
            if (cm.depthTestEnabled) {
                gl.glEnable(GL10.GL_DEPTH_TEST);
            } else {
                gl.glDisable(GL10.GL_DEPTH_TEST);
            }
            gl.glDepthMask(cm.depthWriteEnabled);
            // ALPHA blends source over destination by source alpha; ALPHA_ADD adds the
            // alpha-weighted source to the destination.
            if (cm.m_blending == CompositingMode.ALPHA) {
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            } else if (cm.m_blending == CompositingMode.ALPHA_ADD) {
                gl.glEnable(GL10.GL_BLEND);
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
            } else {
                gl.glDisable(GL10.GL_BLEND);
            }

            PolygonMode pm = a.m_pm;
            if (pm == null)
                pm = m_pmDefault;
            // Only CULL_BACK culls, with counter-clockwise faces as front; every other mode draws
            // both sides.
            if (pm.m_culling == PolygonMode.CULL_BACK) {
                gl.glFrontFace(GL10.GL_CCW);
                gl.glEnable(GL10.GL_CULL_FACE);
                gl.glCullFace(GL10.GL_BACK);
            } else {
                gl.glDisable(GL10.GL_CULL_FACE);
            }

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            // The model transform is transposed into GL's column-major order and replaces the
            // modelview matrix.
            m.get(m_t.m);
            m_t.transpose();
            gl.glLoadMatrixf(m_t.m, 0);

            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, verts);
            va = vb.m_verts;
            if (va.m_float != null) {
                gl.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);
            } else {
                // Short positions are mapped through the vertex scale and bias on the modelview
                // stack, so each position becomes M × (s × v + bias). The stride of 8 bytes reads
                // three shorts out of each four-short record.
                float[] t = vb.m_vbias;
                if (t != null) {
                    gl.glTranslatef(t[0], t[1], t[2]);
                }
                float s = vb.m_vscale;
                if (s != 1f) {
                    gl.glScalef(s, s, s);
                }

                gl.glVertexPointer(3, GL10.GL_SHORT, 8, 0);
            }

            // Without a colour buffer, a single colour from the vertex buffer is used for every
            // vertex.
            if (colors != 0) {
                gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, colors);
                gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, 0);
            } else {
                gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
                gl.glColor4f(vb.m_r, vb.m_g, vb.m_b, vb.m_a);
            }

            // Lighting is on only when normals exist. Without a material, the previous material
            // state stays in GL.
            if (normals != 0) {
                gl.glEnable(GL10.GL_LIGHTING);
                if (pm.m_shading == PolygonMode.SHADE_SMOOTH) {
                    gl.glShadeModel(GL10.GL_SMOOTH);
                } else {
                    gl.glShadeModel(GL10.GL_FLAT);
                }

                gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, normals);
                if (FLOAT_NORMALS) {
                    gl.glNormalPointer(GL10.GL_FLOAT, 0, 0);
                } else {
                    if (vb.m_normals.m_byte != null) {
                        gl.glNormalPointer(GL10.GL_BYTE, 0, 0);
                    } else {
                        gl.glNormalPointer(GL10.GL_SHORT, 8, 0);
                    }
                }

                Material material = a.m_material;
                if (material != null) {
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,
                            material.m_ambient, 0);
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
                            material.m_diffuse, 0);
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION,
                            material.m_emissive, 0);
                    gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR,
                            material.m_specular, 0);
                    gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS,
                            material.m_shininess);
                }
            } else {
                gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                gl.glDisable(GL10.GL_LIGHTING);
            }

            // Indices are drawn from the element buffer as a triangle list or a single strip.
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indices);
            gl.glDrawElements(
                    ib.m_triangles ? GL10.GL_TRIANGLES : GL10.GL_TRIANGLE_STRIP,
                    ib.m_n, GL10.GL_UNSIGNED_SHORT, 0);

            // Both buffer bindings are cleared after drawing, so later GL calls do not read from
            // this mesh's buffers.
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Maps a path to a raw resource by dropping one leading slash and everything from the first
     * dot, so "/grass.png" becomes "grass". Returns null when the package has no such resource.
     */
    public InputStream xResOpen(String filename) {
        InputStream stream = null;
        if (filename.charAt(0) == '/')
            filename = filename.substring(1);
        int dot = filename.indexOf('.');
        if (dot != -1)
            filename = filename.substring(0, dot);
        Context context = m_activity;
        Resources res = context.getResources();
        int id = res.getIdentifier(filename, "raw", context.getPackageName());
        if (id != 0) {
            stream = res.openRawResource(id);
        }
        return stream;
    }

    public long xTimeMs() {
        return System.currentTimeMillis();
    }

    public void xUrlShow(String url) {
    }

    public void xWait(int ms) {
        SystemClock.sleep(ms);
    }
}
