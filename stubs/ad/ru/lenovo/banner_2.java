/*
 * Stand-in for Lenovo's banner ad SDK, which no package registry serves. It shows no ad: the
 * activity starts exactly as it would with no ad to show.
 */
package ru.lenovo;

import android.app.Activity;

public class banner_2 {
  public static void lenovo(Activity activity) {}
}
