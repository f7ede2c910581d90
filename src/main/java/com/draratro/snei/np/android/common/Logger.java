/*
 * Formats a message and writes it at error, warning or debug level under the caller's tag through
 * android.util.Log.
 */
package com.draratro.snei.np.android.common;

import android.util.Log;

import java.util.Locale;

/**
 * SDK log output: a tag and a format with its arguments, written through android.util.Log.
 */
public final class Logger {

    private Logger() {
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    /**
     * With no arguments, or a null array, the format is logged as it is, so a message such as "50%
     * done" is never parsed; Locale.US keeps numbers the same on every device locale.
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}
