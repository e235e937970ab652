/*
 * Wraps android.util.Log at info, debug and error levels, using the tag "LOL" when no tag is
 * given. Every call logs only while the compile-time DEBUG flag is true, as it is here.
 */
package com.evvenix.anzoplayer;

import android.util.Log;

public class Logger {

    public static final boolean DEBUG = true;
    public static final String TAG = "LOL";

    public static void info(String text) {
        info(TAG, text);
    }

    public static void info(String tag, String text) {
        if (DEBUG) {
            Log.i(tag, text);
        }
    }

    public static void debug(String text) {
        debug(TAG, text);
    }

    public static void debug(String tag, String text) {
        if (DEBUG) {
            Log.d(tag, text);
        }
    }

    public static void error(String text) {
        error(TAG, text);
    }

    public static void error(String tag, String text) {
        if (DEBUG) {
            Log.e(tag, text);
        }
    }
}
