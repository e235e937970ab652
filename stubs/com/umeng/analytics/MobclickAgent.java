// Stand-in for the Umeng analytics service: keeps the app's page and event calls in a local log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Only logs here; the Umeng SDK records these calls and reports them to its analytics service.
 */
public class MobclickAgent {
    public static void onPageStart(String page) {
        Log.d("analytics", "page start " + page);
    }

    public static void onPageEnd(String page) {
        Log.d("analytics", "page end " + page);
    }

    public static void onPause(Context context) {
        Log.d("analytics", "pause " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.d("analytics", "resume " + context.getClass().getSimpleName());
    }

    public static void onKillProcess(Context context) {
        Log.d("analytics", "kill process " + context.getClass().getSimpleName());
    }

    public static void flush(Context context) {
        Log.d("analytics", "flush");
    }

    public static void onEvent(Context context, String event, String label) {
        Log.d("analytics", "event " + event + " " + label);
    }
}
