/*
 * Keeps downloaded files on external storage, naming each by the MD5 of its URL and placing it in
 * a folder for its type. getPaths turns a URL and a type into a folder and a file path.
 * getLocalPath, isCached and deleteCached all work from that path. On a miss, getLocalPath
 * downloads the file and then calls itself, so later calls for the same URL find the file and skip
 * the network.
 */
package com.evvenix.base;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Local disk cache class.
 */
public class DiskCache {

    /**
     * Type codes passed to getPaths; each one picks a base directory and one of the suffixes
     * below.
     */
    public static final int TYPE_IMAGE = 0;

    public static final int TYPE_AUDIO = 1;

    public static final int TYPE_VIDEO = 2;

    public static final int TYPE_FILE = 3;

    public static final String SUFFIX_FILE = ".azgf";

    public static final String SUFFIX_IMAGE = ".azgi";

    public static final String SUFFIX_AUDIO = ".azga";

    public static final String SUFFIX_VIDEO = ".azgv";

    /**
     * Returns the local path of the cached file, downloading it first when it is not cached yet.
     *
     * @param url The file url.
     * @param type The file type.
     */
    public static String getLocalPath(String url, int type) {
        String result = null;
        if (url == null || url == "") {
            return result;
        }
        // Both entries come from the same deterministic hash, so calling getPaths twice yields a
        // matching folder and file path.
        String dir = DiskCache.getPaths(url, type)[0];
        result = DiskCache.getPaths(url, type)[1];

        if (result == "") {
            return null;
        }
        // When external storage is not mounted, nothing is read or downloaded and the result is
        // null.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                // mkdir creates only the two-character hash folder, so its parent type directory
                // must already exist for the write below to succeed.
                dirFile.mkdir();
            }
            File file = new File(result);
            if (file.exists()) {
                Log.i("path", result);
            } else {
                InputStream in = null;
                FileOutputStream out = null;
                // The URL's content is cast to an InputStream and copied into the cache file one
                // KILOBYTE buffer at a time.
                try {
                    in = (InputStream) new URL(url).getContent();
                    BufferedInputStream buff = new BufferedInputStream(in);
                    out = new FileOutputStream(file);
                    byte[] temp = new byte[AppConstants.KILOBYTE];
                    do {
                        int i = buff.read(temp);
                        if (i == -1)
                            break;
                        out.write(temp, 0, i);
                    } while (true);
                    buff.close();
                    out.close();
                    // The recursive call now finds the file and returns its path through the
                    // exists branch.
                    return getLocalPath(url, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any download or write failure closes the streams, deletes the partial file and
                    // makes the caller see null, as if nothing were cached.
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (Exception closeError) {
                    }
                    file.delete();
                    return null;
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Returns the MD5 of the string's UTF-8 bytes as lowercase hex, two characters per byte and 32
     * in total.
     */
    public static String md5(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // A byte below 0x10 gives a single hex digit and gets a leading zero, so 0x0a becomes
            // "0a" and every hash has the same length.
            if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                hexString.append("0").append(Integer.toHexString(0xFF & digest[i]));
            } else {
                hexString.append(Integer.toHexString(0xFF & digest[i]));
            }
        }
        return hexString.toString().toLowerCase();
    }

    /**
     * Check if the file is already cached.
     *
     * @param url The file url.
     * @param type The file type.
     */
    public static boolean isCached(String url, int type) {
        // Only checks whether the file exists; unlike getLocalPath, it never downloads.
        String result = DiskCache.getPaths(url, type)[1];
        if (result == "") {
            return false;
        }
        File file = new File(result);
        return file.exists();
    }

    /**
     * Delete the local cached file.
     *
     * @param url The file url.
     * @param type The file type.
     */
    public static boolean deleteCached(String url, int type) {
        // Returns true whenever the file is absent afterwards, including when it was never cached.
        String result = DiskCache.getPaths(url, type)[1];
        if (result == "") {
            return false;
        }
        File file = new File(result);
        if(file.exists()) {
            file.delete();
        }
        return !file.exists();
    }

    /**
     * Generate the file path.
     *
     * @param url The file url.
     * @param type The file type.
     */
    public static String[] getPaths(String url, int type) {
        // Example: for TYPE_IMAGE, a hash starting "3f" gives folder IMAGE_DIR + "3f/" and path
        // IMAGE_DIR + "3f/" + hash + ".azgi". Two hex characters spread the files over up to 256
        // subfolders.
        String filename = "error";
        String md5Sub = "";
        String folder = "";
        String path = "";
        if (url == null || url == "") {
            return new String[]{null, null};
        }
        // If hashing throws, the file name stays "error" and no subfolder is used.
        try{
            filename = DiskCache.md5(url);
            md5Sub = filename.substring(0, 2) + "/";
        }catch(Exception e) {}

        switch (type) {
            case DiskCache.TYPE_IMAGE:
                folder = AppConstants.IMAGE_DIR + md5Sub;
                path = folder + filename + DiskCache.SUFFIX_IMAGE;
                break;
            case DiskCache.TYPE_AUDIO:
                folder = AppConstants.AUDIO_DIR + md5Sub;
                path = folder + filename + DiskCache.SUFFIX_AUDIO;
                break;
            case DiskCache.TYPE_VIDEO:
                folder = AppConstants.VIDEO_DIR + md5Sub;
                path = folder + filename + DiskCache.SUFFIX_VIDEO;
                break;
            case DiskCache.TYPE_FILE:
                folder = AppConstants.CACHE_DIR + md5Sub;
                path = folder + filename + DiskCache.SUFFIX_FILE;
                break;
            // An unknown type leaves both entries as the empty literal, which callers treat as
            // nothing to cache.
            default:
                break;
        }
        return new String[]{folder, path};
    }
}
