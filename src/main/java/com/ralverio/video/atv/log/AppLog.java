/*
 * Passes info and error messages to the Android log only when the static threshold, initially
 * INFO, is at or below their priority.
 */
package com.ralverio.video.atv.log;

import android.util.Log;

public final class AppLog {
  private static int level = Log.INFO;

  public static void info(final String name, final String msg) {
    if (level <= Log.INFO) {
      Log.i(name, msg);
    }
  }

  public static void error(final String name, final String msg) {
    if (level <= Log.ERROR) {
      Log.e(name, msg);
    }
  }
}
