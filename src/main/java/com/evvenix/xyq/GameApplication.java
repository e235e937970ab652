/*
 * Stores the application object in four static fields as the first step of onCreate, so other code
 * can reach it under any of those names. It then creates the root directory, loads the video
 * download cache, starts the local video server, and forwards every connectivity broadcast to the
 * offline download manager.
 */
package com.evvenix.xyq;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evvenix.base.AppConstants;
import com.evvenix.download.LocalVideoServer;
import com.evvenix.download.OfflineDownloadManager;
import com.evvenix.download.VideoDownloadCache;

import java.io.File;

/**
 * The application object, kept under the four names the code reads it by.
 */
public class GameApplication extends Application {
    public static GameApplication app;
    public static Context appContext;
    public static GameApplication instance;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        appContext = this;
        instance = this;
        context = this;
        // Created before the cache loads and the server starts. mkdirs just returns false when the
        // directory already exists.
        new File(AppConstants.ROOT_DIR).mkdirs();
        VideoDownloadCache.load();
        LocalVideoServer.start();
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when no network is up, and that null is passed
                // on unchanged.
                OfflineDownloadManager.getInstance().onNetworkChanged(cm.getActiveNetworkInfo());
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
