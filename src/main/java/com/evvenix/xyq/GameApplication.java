package com.evvenix.xyq;

import android.app.Application;
import android.content.Context;

import com.evvenix.base.AppConstants;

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
        new File(AppConstants.ROOT_DIR).mkdirs();
    }
}
