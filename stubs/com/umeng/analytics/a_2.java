// Stand-in for the Umeng analytics service: keeps the app's page and event calls in a local log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class a_2 {
    public static void a(String page) {
        Log.d("analytics", "page start " + page);
    }

    public static void b(String page) {
        Log.d("analytics", "page end " + page);
    }

    public static void a(Context context) {
        Log.d("analytics", "pause " + context.getClass().getSimpleName());
    }

    public static void b(Context context) {
        Log.d("analytics", "resume " + context.getClass().getSimpleName());
    }

    public static void c(Context context) {
        Log.d("analytics", "pause " + context.getClass().getSimpleName());
    }

    public static void e(Context context) {
        Log.d("analytics", "flush");
    }

    public static void b(Context context, String event, String label) {
        Log.d("analytics", "event " + event + " " + label);
    }
}
