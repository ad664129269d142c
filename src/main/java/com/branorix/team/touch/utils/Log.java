/*
 * Each level method hands its message to android.util.Log, and the one-argument forms pass a null
 * tag, so every message goes through the same tag choice.
 */
package com.branorix.team.touch.utils;

/**
 * The app's logging front: android.util.Log under one default tag when a caller has none (Request.TAG is null).
 */
public class Log {

    private static final String DEFAULT_TAG = "TeamTouch";

    /**
     * Only null falls back to the default tag; an empty tag string is passed on as it is.
     */
    private static String tag(String tag) {
        return tag != null ? tag : DEFAULT_TAG;
    }

    public static void d(String message) {
        d(null, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag(tag), message);
    }

    public static void i(String message) {
        i(null, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag(tag), message);
    }

    public static void e(String message) {
        e(null, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag(tag), message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag(tag), message, throwable);
    }
}
