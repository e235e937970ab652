/*
 * Stores user key/value pairs in userinfo and history entries in userlolhistro in a local SQLite
 * file, and also creates talent and rune tables. The writable handle is a static field: each
 * constructor closes any handle an earlier instance left open and opens its own. Every access
 * method first calls ensureDatabase to reopen the handle if it was closed. Reads go through
 * getUserInfo, which the put and remove methods reuse to check their results.
 */
package com.evvenix.xyq.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UserDatabase extends SQLiteOpenHelper {
    public static final String DB_NAME = "user.db";  //数据库名称
    private ContentValues values;
    /**
     * Shared by all instances; the handle from the latest constructor or reopen is the one
     * everyone uses.
     */
    private static SQLiteDatabase database;

    public UserDatabase(Context context) {
        super(context, DB_NAME, null, 1);
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = getWritableDatabase();
    }

    /**
     * Each statement uses "if not exists", so on a file that already has some of the tables, only
     * the missing ones are added.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists talent(name varchar primary key, content varchar, created varchar)");
        db.execSQL("create table if not exists userinfo(key varchar primary key, value varchar)");
        db.execSQL("create table if not exists userlolhistro(id varchar primary key, sn varchar, target varchar, fn varchar)");
        db.execSQL("create table if not exists rune(name varchar primary key, content varchar, created varchar)");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the value from the first matching row, or null when the key is absent; a stored SQL
     * NULL also yields null.
     */
    public String getUserInfo(String key) {
        ensureDatabase();
        Cursor cursor = UserDatabase.database.rawQuery("SELECT value FROM userinfo WHERE key = ?", new String[]{key});
        String result = null;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getString(cursor.getColumnIndex("value"));
        }
        Log.i("UserInfo_GET", "key=>" + key + ", value=>" + result);
        cursor.close();
        return result;
    }

    /**
     * Updates the row when the key exists and inserts one otherwise, then reads it back. It
     * returns true only when the stored value equals value, so storing null returns false.
     */
    public boolean putUserInfo(String key, String value) {
        ensureDatabase();
        if (getUserInfo(key) != null) {
            values = new ContentValues();
            values.put("value", value);
            UserDatabase.database.update("userinfo", values, "key = ?", new String[]{key});
            UserDatabase.database.execSQL("UPDATE userinfo SET value = ? where key = ?", new Object[]{value, key});
        } else {
            UserDatabase.database.execSQL("INSERT INTO userinfo VALUES ( ?, ?)", new Object[]{key, value});
        }
        return getUserInfo(key) != null && getUserInfo(key).compareTo(value) == 0;
    }

    /**
     * Inserts only when no row has the same sn and target pair, so a repeated pair is skipped.
     */
    public void addLolHistory(String nickname, String sn, String target) {
        ensureDatabase();
        Cursor c = database.query("userlolhistro", new String[]{"id"}, "sn = ? and target=?", new String[]{sn, target}, null, null, null);
        if (c != null && c.getCount() == 0) {
            values = new ContentValues();
            ContentValues historyValues = new ContentValues();
            historyValues.put("sn", sn);
            historyValues.put("fn", nickname);
            historyValues.put("target", target);
            database.insert("userlolhistro", null, historyValues);
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Returns true when the key is gone afterwards, including when it was never present.
     */
    public boolean removeUserInfo(String key) {
        ensureDatabase();
        if (getUserInfo(key) != null) {
            database.delete("userinfo", "key = ?", new String[]{key});
            if (getUserInfo(key) == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Closes the shared handle; ensureDatabase reopens it on the next call from any instance.
     */
    public void close() {
        database.close();
    }

    public void ensureDatabase() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
    }

    /**
     * Returns every history row with the columns sn, target and fn, in that order; the caller must
     * close the cursor.
     */
    public Cursor queryLolHistory() {
        ensureDatabase();
        return database.query("userlolhistro", new String[]{"sn", "target", "fn"}, null, null, null, null, null);
    }

    /**
     * Only rows that match both sn and target are deleted.
     */
    public void removeLolHistory(String sn, String target) {
        ensureDatabase();
        database.delete("userlolhistro", "sn = ? and target =?", new String[]{sn, target});
    }

}
