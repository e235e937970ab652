package com.evvenix.anzoplayer;

import android.os.Environment;

import com.evvenix.base.AppConstants;

/**
 * 应用内有关的所有文件路径
 */
public class AppPaths {

    /**
     * 应用在SDCard上的根目录
     */
    public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/AnZoLOL/";

    /**
     * 视频文件存储的根目录
     */
    public static final String VIDEO_DIR = AppConstants.VIDEO_DIR;

    /**
     * 缓存视频文件到本地的缓存目录
     */
    public static final String CACHE_DIR = ROOT_DIR + "vcache/";

}
