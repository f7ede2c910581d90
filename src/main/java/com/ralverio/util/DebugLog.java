/*
 * Gates Android logging behind one static switch: each wrapper forwards the tag and message to the
 * matching Log level only while enabled is true, and logs the text "null" in place of a null
 * message.
 */
package com.ralverio.util;

import android.util.Log;

/**
 * デバッグ時にログを出力するためのユーティリティクラス.
 */
public class DebugLog {
  /**
   * Package-private and false by default, so every wrapper is a no-op until code in this package
   * sets it to true.
   */
  static boolean enabled = false;

  /**
   * Log.vのラッパー.
   */
  public static void verbose(String tag, String msg) {
    if (enabled) {
      if (msg != null) {
        Log.v(tag, msg);
      } else {
        Log.v(tag, "null");
      }
    }
  }

  /**
   * Log.dのラッパー.
   */
  public static void debug(String tag, String msg) {
    if (enabled) {
      if (msg != null) {
        Log.d(tag, msg);
      } else {
        Log.d(tag, "null");
      }
    }
  }

  /**
   * Log.iのラッパー.
   */
  public static void info(String tag, String msg) {
    if (enabled) {
      if (msg != null) {
        Log.i(tag, msg);
      } else {
        Log.i(tag, "null");
      }
    }
  }

  /**
   * Log.eのラッパー.
   */
  public static void error(String tag, String msg) {
    if (enabled) {
      if (msg != null) {
        Log.e(tag, msg);
      } else {
        Log.e(tag, "null");
      }
    }
  }

  /**
   * Log.wのラッパー.
   */
  public static void warning(String tag, String msg) {
    if (enabled) {
      if (msg != null) {
        Log.w(tag, msg);
      } else {
        Log.w(tag, "null");
      }
    }
  }
}
