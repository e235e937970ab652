/*
 * Keeps response text for URLs as files under the cache directory, with a SQLite table that
 * records each file's version and expiry time. Each public method first maps the URL to a name
 * with toFileName, and that name is both the file name and the table's primary key, so a file and
 * its row stay paired. Every database helper opens the writable database into the shared db field,
 * runs one query or write, and closes it again, so no connection stays open between calls.
 * updateCache writes only when the stored version is lower, while putWithExpire always overwrites
 * and also stores an expiry that isExpired compares with the current second.
 */
package com.evvenix.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvenix.xyq.GameApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResponseCache {
    /**
     * 数据库中保存缓存信息的表名
     */
    public static final String tableName = "cache";
    /**
     * 缓存路径
     */
    public static final String cacheDir = AppConstants.CACHE_DIR;
    /**
     * Set by openDatabase and closed by closeDatabase; it is null when opening failed, and each
     * helper checks for that before use.
     */
    private SQLiteDatabase db;
    private Context context = GameApplication.instance;
    private CacheDbHelper dbHelper = new CacheDbHelper(context);

    class CacheDbHelper extends SQLiteOpenHelper {
        public static final String DB_NAME = "game.db";

        public CacheDbHelper(Context context) {
            // Schema version 2; onUpgrade is empty, so an existing table is kept unchanged on
            // upgrade.
            super(context, DB_NAME, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // name holds the toFileName result and is the primary key, so there is one row per
            // mapped URL.
            String sql = "create table if not exists " + tableName + "(name varchar primary key, version integer, expire integer)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private SQLiteDatabase openDatabase() {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            ex.printStackTrace();
            db = null;
        }
        return db;
    }

    private void closeDatabase() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * 判断url对应缓存对应的版本，如果比传入的版本低，则更新缓存文件内容，并更新版本数据库
     */
    public boolean updateCache(String url, String content, int version) {
        boolean result = false;
        String filename = toFileName(url);
        int currentVersion = queryVersion(filename);
        // A missing row reads as version 0, so any positive version is written for a new URL; an
        // equal or lower version leaves file and row untouched and returns false.
        if (currentVersion < version) {
            File file = new File(cacheDir + filename);
            if (file != null && file.exists() && file.isFile() && file.canWrite()) {
                file.delete();
            }
            if (writeFile(content, file.getAbsolutePath())) {
                // The row changes only after the file was written, so a failed write keeps the old
                // version and the same call can be retried.
                result = upsertVersion(filename, version);
            }
        }
        return result;
    }

    public boolean putWithExpire(String url, String content, int version, int expire) {
        String filename = toFileName(url);
        File file = new File(cacheDir + filename);
        if (file != null && file.exists() && file.isFile() && file.canWrite()) {
            file.delete();
        }
        boolean result = false;
        if (writeFile(content, file.getAbsolutePath())) {
            // Unlike updateCache, no version check is made, and version and expire are both
            // overwritten. expire is an absolute time in seconds since the epoch, the unit
            // isExpired uses.
            result = writeRecord(filename, version, expire);
        }
        return result;
    }

    public int getVersion(String url) {
        int ver = 0;
        // Gives 0 when the file is gone even if a row remains, so a version is reported only with
        // content behind it.
        if (isCached(url)) {
            ver = queryVersion(toFileName(url));
        }
        return ver;
    }

    public String readContent(String url) {
        String contents = null;
        String filename = toFileName(url);
        File file = new File(cacheDir + filename);
        // Stays null when the file is missing or readFile fails.
        if (file != null && file.exists() && file.isFile() && file.canWrite()) {
            contents = readFile(file.getAbsolutePath());
        }
        return contents;
    }

    public boolean remove(String url) {
        String filename = toFileName(url);
        File file = new File(cacheDir + filename);
        if (file != null && file.exists() && file.isFile() && file.canWrite()) {
            file.delete();
        }
        // True only if a row was deleted; a file with no row is still removed but gives false.
        return deleteRecord(filename) > 0;

    }

    public boolean isCached(String url) {
        String filename = toFileName(url);
        File file = new File(cacheDir + filename);
        boolean iscached = false;
        if (file != null && file.exists() && file.isFile() && file.canWrite()) {
            iscached = true;
        }
        return iscached;
    }

    /**
     * 将url转换为唯一的文件名时，去除 URL 中：/ ?
     */
    public static String toFileName(String url) {
        String filename;
        if (url == null) {
            filename = "empty";
        } else {
            // A fixed REST base prefix is stripped and other URLs keep their full text; then ':',
            // '/' and '?' are removed and the rest is URL-encoded. Example: "user/info?id=5"
            // becomes "userinfoid=5", then "userinfoid%3D5", then "userinfoid%3D5.json".
            String file = url.replace("http://common.gameservice.example/apis/rest/", "");
            Pattern p = Pattern.compile("[:/?]");
            Matcher m = p.matcher(file);
            String temp = m.replaceAll("");
            try {
                temp = URLEncoder.encode(temp, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            filename = temp + ".json";
        }

        return filename;
    }

    public boolean isExpired(String url) {
        boolean expired = false;
        String filename = toFileName(url);
        int saved = getExpire(filename);
        int now = (int) (System.currentTimeMillis() / 1000);
        // A missing row gives 0, which counts as expired. Example: saved 1000 and now 1001 means
        // expired; saved 1001 and now 1001 means still valid.
        if (saved <= 0 || saved < now) {
            expired = true;
        }
        return expired;
    }

    private int getExpire(String filename) {
        int expire = 0;
        openDatabase();
        if (db != null) {
            // name is passed as a bound argument, so the encoded file name needs no quoting.
            Cursor cursor = db.rawQuery("SELECT expire FROM " + tableName + " WHERE name=?", new String[]{filename});
            if (cursor != null && cursor.moveToFirst()) {
                expire = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        closeDatabase();
        return expire;
    }

    private boolean writeRecord(String name, int version, int expire) {
        boolean result = true;
        openDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("version", version);
            values.put("expire", expire);
            // Update first and insert only when no row matched, which gives an upsert keyed by
            // name; insert returning -1 means it failed.
            int affectedRows = db.update(tableName, values, "name=?", new String[]{name});
            if (affectedRows < 1) {
                values.put("name", name);
                long rowId = db.insert(tableName, "", values);
                if (rowId == -1) {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        closeDatabase();
        return result;
    }

    private int queryVersion(String name) {
        int version = 0;
        openDatabase();
        if (db != null) {
            Cursor cursor = db.rawQuery("SELECT version FROM " + tableName + " WHERE name=?", new String[]{name});
            if (cursor.moveToFirst()) {
                version = cursor.getInt(0);
            }
            cursor.close();
        }
        closeDatabase();
        return version;
    }

    /**
     * 在数据库中插入缓存数据的版本信息
     */
    private boolean upsertVersion(String name, int version) {
        boolean result = true;
        openDatabase();
        if (db != null) {
            ContentValues values = new ContentValues();
            values.put("version", version);
            // The same upsert as writeRecord, but only version is set, so an existing row keeps
            // its expire value.
            int affectedRows = db.update(tableName, values, "name=?", new String[]{name});
            if (affectedRows < 1) {
                values.put("name", name);
                long rowId = db.insert(tableName, "", values);
                if (rowId == -1) {
                    result = false;
                }
            }
        } else {
            result = false;
        }
        closeDatabase();
        return result;
    }

    /**
     * 删除数据库表中的缓存数据的版本信息
     */
    private int deleteRecord(String name) {
        int rowCount = 0;
        openDatabase();
        if (db != null) {
            rowCount = db.delete(tableName, "name=?", new String[]{name});
        }
        closeDatabase();
        return rowCount;
    }

    /**
     * 将数据写入文件中，作为缓存
     */
    public static boolean writeFile(String content, String name) {
        boolean result = true;
        try {
            // Content is copied line by line with println, so each line ends with the platform
            // line separator and a final newline is added even when the content had none.
            BufferedReader reader = new BufferedReader(new StringReader(content));
            File dir = new File(cacheDir);
            // mkdir creates only the last directory level; if that fails, the FileWriter below
            // throws and the IOException handler returns false.
            if (dir == null || !dir.exists()) {
                dir.mkdir();
            }
            File file = new File(name);
            if (file != null && file.exists() && file.isFile() && file.canWrite()) {
                file.delete();
            }
            // FileWriter truncates or creates the target, so the result holds only this content.
            PrintWriter writer = new PrintWriter(new FileWriter(name));
            String line;
            while ((line = reader.readLine()) != null) {
                writer.println(line);
            }
            writer.close();
            reader.close();
            // PrintWriter keeps write errors to itself, so a file left incomplete is reported here.
            if (writer.checkError()) {
                result = false;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;

    }

    public static String readFile(String name) {
        String result = null;
        try {
            StringBuffer buffer = new StringBuffer();
            FileReader reader = new FileReader(name);
            // Reads in 4096-char chunks with FileReader's default charset and returns null on any
            // IOException, including a missing file.
            int size = 4096;
            char[] cbuf = new char[size];
            int length;
            while ((length = reader.read(cbuf)) != -1) {
                buffer.append(new String(cbuf, 0, length));
            }
            reader.close();
            result = buffer.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }


}
