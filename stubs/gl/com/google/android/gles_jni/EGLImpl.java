/*
 * Stand-in for the device's EGL driver, for running the game off a device (on the test class path
 * only, ahead of the Android jar). Every call succeeds: displays, configs, contexts and surfaces
 * are plain objects, a context's GL is a GLImpl, and m_frames counts the frames swapped.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EGLImpl implements EGL10 {
  public static int m_frames;

  static class Display extends EGLDisplay {}

  static class Config extends EGLConfig {}

  static class Surface extends EGLSurface {}

  static class Context extends EGLContext {
    final GL m_gl = GLImpl.create();

    @Override
    public GL getGL() { return m_gl; }
  }

  /**
   * Reports one config whatever attributes are asked for, whereas real EGL returns only configs
   * that match the attribute list.
   */
  public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
    if (configs != null && config_size > 0) configs[0] = new Config();
    if (num_config != null) num_config[0] = 1;
    return true;
  }

  public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) { return true; }

  public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) { return new Context(); }

  public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) { return new Surface(); }

  public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) { return new Surface(); }

  public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) { return new Surface(); }

  public boolean eglDestroyContext(EGLDisplay display, EGLContext context) { return true; }

  public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) { return true; }

  /**
   * Leaves value untouched yet returns true, whereas real EGL writes the attribute there.
   */
  public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) { return true; }

  public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
    return eglChooseConfig(display, null, configs, config_size, num_config);
  }

  /**
   * Gives no current context even after eglMakeCurrent, unlike real EGL, which returns the context
   * made current.
   */
  public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }

  public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }

  public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }

  public EGLDisplay eglGetDisplay(Object native_display) { return new Display(); }

  public int eglGetError() { return EGL_SUCCESS; }

  public boolean eglInitialize(EGLDisplay display, int[] major_minor) { return true; }

  public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) { return true; }

  public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) { return true; }

  public String eglQueryString(EGLDisplay display, int name) { return ""; }

  public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) { return true; }

  public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
    m_frames++;
    return true;
  }

  public boolean eglReleaseThread() { return true; }

  public boolean eglTerminate(EGLDisplay display) { return true; }

  public boolean eglWaitGL() { return true; }

  public boolean eglWaitNative(int engine, Object bindTarget) { return true; }
}
