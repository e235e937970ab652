/*
 * Uses GameApplication.appContext instead of an Activity, so any class can show a toast once that
 * field is set.
 */
package com.evvenix.util;

import android.widget.Toast;

import com.evvenix.xyq.GameApplication;

/**
 * Short toasts on the application context.
 */
public class Toaster {
    public static void show(String text) {
        Toast.makeText(GameApplication.appContext, text, Toast.LENGTH_SHORT).show();
    }
}
