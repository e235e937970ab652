/*
 * Holds process-wide keys, sizes and storage paths. The paths form a tree under ROOT_DIR on
 * external storage, with folders such as image, video, audio and cache. VERSION_DIR sits inside
 * IMAGE_DIR, and the offline files sit inside VIDEO_DIR. Every value is set once, when the class
 * first loads. GameApplication.context must already be assigned by then, otherwise building
 * DATA_DIR throws and the class fails to initialize.
 */
package com.evvenix.base;

import android.os.Environment;

import com.evvenix.xyq.GameApplication;

/**
 * Application system constants
 *
 */
public class AppConstants {

    public static final String KEY_DEVICE_ID = "DEVICE_ID";

    public static final String KEY_USER_TAG = "USER_TAG";

    public static final String KEY_NEW_USER = "NEW_USER_KEY";

    public static final String KEY_NEW_USER_LAST_VERSION = "NEW_USER_LASTVERSION_KEY";

    public static final String KEY_UPDATE_TIME = "UPDATE_TIME_TAG";

    /**
     * Holds the same string as KEY_UPDATE_TIME, so both keys address one stored entry.
     */
    public static final String KEY_UPDATE_TIME_LEGACY = "UPDATE_TIME_TAG";

    public static final String KEY_HERO_UPDATE_TIME = "HERO_UPDATE_TIME_TAG";

    public static final int DEFAULT_ONE = 1;

    /**
     * DiskCache also uses this as the size of each chunk when it copies a download to disk.
     */
    public static final int KILOBYTE = 1024;

    public static final int MAX_CACHE_COUNT = 100;

    public static final int PAGE_SIZE = 50;

    public static final int MAX_THREADS = 8;

    public static final int REQUEST_CODE = 102;

    public static final String TEMP_APK_NAME = "Tmp.apk";

    public static final String IMAGE_BASE_URL = "http://pic.example/";

    public static final String MIME_IMAGE_ALL = "image/*";

    /**
     * Read from Environment once, when the class loads, and kept for the life of the process.
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath()+"/AnZoXYQ/";

    public static final String IMAGE_DIR = ROOT_DIR + "image/";

    public static final String VERSION_DIR = IMAGE_DIR + "version/";

    public static final String JSON_DIR = ROOT_DIR + "json/";

    public static final String CACHE_DIR = ROOT_DIR + "cache/";

    public static final String VIDEO_DIR = ROOT_DIR+"video/";

    public static final String AUDIO_DIR = ROOT_DIR+"audio/";

    public static final String CAMERA_DIR = ROOT_DIR+"camera/";

    public static final String TALENT_DIR = ROOT_DIR+"talent/";

    public static final String TEMP_DIR = ROOT_DIR + ".temp/";

    public static final String OFFLINE_ITEM_LIST_PATH = VIDEO_DIR+"offlineitemlist";
    public static final String DOWNLOAD_DIR = ROOT_DIR+"download/";
    public static final String OFFLINE_MAP_PATH   = VIDEO_DIR+"offlinemap";

    /**
     * getFilesDir().getParent() is the app's private data folder, so this directory ends in
     * "/data/" beside "files".
     */
    public static final String DATA_DIR = GameApplication.context.getFilesDir()
            .getParent() + "/data/";

    public static final String LIBS_DIR = GameApplication.context.getFilesDir()
            .getParent() + "/libs/";

    public static String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U",
            "V", "W", "X", "Y", "Z" };

    public static boolean DEBUG_MODE = true;

    public static final String KEY_INTENT_TYPE_ARRAY = "INTENT_TAG_TYPE_ARRAY_KEY";
}
