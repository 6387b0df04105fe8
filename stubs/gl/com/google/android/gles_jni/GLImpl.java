/*
 * Stand-in for the device's GL ES driver, for running the game off a device (on the test class
 * path only, ahead of the Android jar). Its GL10 and GL11 hand out fresh buffer and texture names
 * and draw nothing; m_elements counts the elements drawn.
 */
package com.google.android.gles_jni;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLImpl implements InvocationHandler {
  public static int m_elements;
  int m_names;

  static GL create() {
    return (GL) Proxy.newProxyInstance(GLImpl.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, new GLImpl());
  }

  public Object invoke(Object proxy, Method method, Object[] args) {
    String name = method.getName();
    if (name.equals("glGenBuffers") || name.equals("glGenTextures")) {
      int[] names = (int[]) args[1];
      for (int i = 0, n = (Integer) args[0], offset = (Integer) args[2]; i < n; i++) names[offset + i] = ++m_names;
    } else if (name.equals("glDrawElements")) {
      m_elements += (Integer) args[1];
    }
    Class<?> type = method.getReturnType();
    return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
  }
}
