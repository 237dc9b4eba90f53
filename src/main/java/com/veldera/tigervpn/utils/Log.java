/*
 * Thin wrappers over android.util.Log that fix the tag and log at debug, info or error level.
 */
package com.veldera.tigervpn.utils;

/**
 * The app's one log tag.
 */
public class Log {
    private static final String TAG = "tigerVPN";

    public static void d(String message) {
        // String.valueOf turns a null message into "null" rather than passing null on.
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void printStackTrace(Throwable e) {
        android.util.Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
