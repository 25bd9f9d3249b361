/*
 * Static logging helpers that pass non-null messages to Android's Log at debug, info, warning or
 * error level under one fixed tag; the public isPrint flag switches every level off at once.
 */
package com.dormerio.blelibrary.bleService.utils;

import android.util.Log;

public final class BleLog {
    private static String defaultTag = "FastBle";
    /**
     * Public and mutable, and read on each call, so setting it false anywhere silences all four
     * methods from then on.
     */
    public static boolean isPrint = true;

    public static void d(String content) {
        if (isPrint) {
            if (content != null) {
                Log.d(defaultTag, content);
            }
        }
    }

    public static void i(String content) {
        if (isPrint) {
            if (content != null) {
                Log.i(defaultTag, content);
            }
        }
    }

    public static void w(String content) {
        if (isPrint) {
            if (content != null) {
                Log.w(defaultTag, content);
            }
        }
    }

    public static void e(String content) {
        if (isPrint) {
            if (content != null) {
                Log.e(defaultTag, content);
            }
        }
    }
}
