// Stand-in for the Umeng update service. No update service can be had here: a check always
// answers "no update" (status 1) to the listener, on the main thread.
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static UmengUpdateListener listener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateOnlyWifi(boolean wifiOnly) {
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    /**
     * Never contacts a server and always reports status 1 with no update, while the Umeng SDK asks
     * its update service.
     */
    public static void update(Context context) {
        final UpdateResponse response = new UpdateResponse(false);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(1, response);
                }
            }
        });
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context).setMessage(response.hasUpdate ? "new version" : "no update").show();
    }
}
