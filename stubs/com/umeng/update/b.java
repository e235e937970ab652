// Stand-in for the Umeng update service. No update service can be had here: a check always
// answers "no update" (status 1) to the listener, on the main thread.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class b {
    private static c listener;

    public static void a(boolean autoPopup) {
    }

    public static void b(boolean wifiOnly) {
    }

    public static void a(c updateListener) {
        listener = updateListener;
    }

    public static void b(Context context) {
        final UpdateResponse response = new UpdateResponse(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.a(1, response);
                }
            }
        });
    }

    public static void a(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context).setMessage(response.hasUpdate ? "new version" : "no update").show();
    }
}
