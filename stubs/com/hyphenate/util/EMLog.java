package com.hyphenate.util;

import android.util.Log;

/** Stand-in for the messaging SDK's log: prints with its tag while debugMode is on. */
public class EMLog {
    public static boolean debugMode = true;

    public static void d(String tag, String msg) {
        if (debugMode) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debugMode) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (debugMode) Log.e(tag, msg);
    }
}
