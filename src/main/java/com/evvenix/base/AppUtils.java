/*
 * Static helpers that read app-wide facts through GameApplication's static app and appContext:
 * channel, stored device id, version, network type and storage. They also open screens with
 * intents, turn Unix-second strings into date and day labels, convert full-width text, mark the
 * side menu's current entry, and send analytics events. Each call works alone, with no shared
 * state besides the preferences file that holds the device id.
 */
package com.evvenix.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.evvenix.anzoplayer.VideoPlayer;
import com.evvenix.xyq.GameApplication;
import com.evvenix.xyq.ui.UserDatabase;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * App-wide helpers: device and package facts, screens to open, time labels.
 */
public class AppUtils {
    /**
     * Resource id names looked up at run time by highlightMenuItem; a name with no view in the
     * current layout is skipped.
     */
    private static final String[] MENU_ITEMS = { "personal_center", "news", "fresh", "video", "guide", "equipment", "around", "setting" };

    public static String getPackageName() {
        return GameApplication.app.getPackageName();
    }

    /**
     * The distribution channel named by the manifest's UMENG_CHANNEL meta-data, or "".
     */
    public static String getChannelId() {
        // Any failure, such as a missing package, ends in the same "" as a missing key.
        try {
            ApplicationInfo info = GameApplication.app.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("UMENG_CHANNEL") != null) {
                return info.metaData.getString("UMENG_CHANNEL");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A random id made on the first call and kept in the preferences under KEY_DEVICE_ID.
     */
    public static String getStoredDeviceId() {
        // The preferences file and the key inside it share the same name.
        SharedPreferences prefs = GameApplication.appContext.getSharedPreferences(AppConstants.KEY_DEVICE_ID, Context.MODE_PRIVATE);
        String id = prefs.getString(AppConstants.KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes at once, so the id is on disk before the first caller gets it.
            prefs.edit().putString(AppConstants.KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    public static int getVersionCode(Context context) {
        try {
            // 0 when the package info cannot be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static int pxToDp(Context context, int px) {
        // Rounds to nearest: at density 3.0, 100 px gives 33.33 + 0.5, which truncates to 33.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void openActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    public static void openActivityWithExtras(Context context, Class<?> cls, Bundle extras) {
        Intent intent = new Intent(context, cls);
        intent.putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * Opens the player with the caller's extras: url (sd), hd_url, shd_url, itemid, title.
     */
    public static void openVideoPlayer(Activity activity, Bundle extras) {
        openActivityWithExtras(activity, VideoPlayer.class, extras);
    }

    /**
     * "wifi", "mobile", or "none" when there is no connection.
     */
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) GameApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Every connected type other than wifi is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Publish times are Unix seconds.
     */
    public static String formatTimestamp(String seconds) {
        // Seconds are multiplied by 1000 for Date, and the default time zone is used; text that is
        // not a number throws NumberFormatException.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(seconds) * 1000));
    }

    public static boolean isWithinOneDay(String seconds) {
        // A timestamp in the future also counts, since the difference is then negative.
        return System.currentTimeMillis() / 1000 - Long.parseLong(seconds) < 24 * 60 * 60;
    }

    public static String formatDayLabel(String seconds) {
        // Whole days, rounded down: 200000 s ago gives 2, so the label is "2" plus the suffix; 0
        // or fewer days, including future times, gives the first label.
        long days = (System.currentTimeMillis() / 1000 - Long.parseLong(seconds)) / (24 * 60 * 60);
        if (days <= 0) {
            return "今天";
        }
        return days == 1 ? "昨天" : days + "天前";
    }

    public static long parseLongSafe(String text, long fallback) {
        try {
            // null or text that is not a number gives the fallback.
            return Long.parseLong(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Full-width letters, digits and spaces become their half-width forms.
     */
    public static String toHalfWidth(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // The ideographic space maps to a plain space.
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] > '\uFF00' && chars[i] < '\uFF5F') {
                chars[i] = (char) (chars[i] - 65248);
            }
        }
        return new String(chars);
    }

    /**
     * Marks the left menu's entry of that name as selected and the others not.
     */
    public static void highlightMenuItem(String name, Activity activity) {
        for (String item : MENU_ITEMS) {
            // Views missing from the layout are skipped; every found entry is set selected or not,
            // so at most the entry with the given name stays selected.
            View view = activity.findViewById(activity.getResources().getIdentifier(item, "id", activity.getPackageName()));
            if (view != null) {
                view.setSelected(item.equals(name));
            }
        }
    }

    /**
     * Whether a user is logged in, that is whether the user store holds a user id.
     */
    public static boolean isLoggedIn(Context context) {
        return new UserDatabase(context).getUserInfo("userid") != null;
    }

    public static void trackEvent(String event, Context context) {
        // The event name is passed both as the event id and as its value.
        MobclickAgent.onEvent(context, event, event);
    }

    public static boolean renameFile(String from, String to) {
        // Failure gives false instead of throwing.
        return new java.io.File(from).renameTo(new java.io.File(to));
    }

    public static boolean deleteFile(String path) {
        return new java.io.File(path).delete();
    }

    /**
     * Free bytes on the external storage.
     */
    public static long getAvailableExternalBytes() {
        // Bytes of the external storage directory that this app can use.
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
