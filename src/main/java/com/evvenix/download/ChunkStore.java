/*
 * Keeps FileDownloader's resume data in SQLite: one row per chunk of each download key with its
 * downloaded count, and one row per key with the file length. Chunks are inserted with addChunk
 * and then moved on with updateChunk. saveFileLength records a length and drops that key's chunk
 * rows in the same call.
 */
package com.evvenix.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Saved chunk progress and file length of FileDownloader's downloads, by download key.
 */
public class ChunkStore extends SQLiteOpenHelper {
    public static final String DB_NAME = "download.db";

    public ChunkStore(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key allows one row per chunk index of each key.
        db.execSQL("create table if not exists chunk(dkey varchar, idx integer, downloaded integer, primary key(dkey, idx))");
        // One length per key; a newer save replaces the old one.
        db.execSQL("create table if not exists filelength(dkey varchar primary key, length integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The saved chunk, or null when none is stored for this key and index.
     */
    public ChunkInfo getChunk(String key, int index) {
        // A writable handle is used even for reading; the cursor is closed before returning.
        Cursor c = getWritableDatabase().query("chunk", new String[]{"downloaded"}, "dkey = ? and idx = ?",
                new String[]{key, String.valueOf(index)}, null, null, null);
        ChunkInfo chunk = null;
        if (c.moveToFirst()) {
            chunk = new ChunkInfo(key, index, c.getInt(0));
        }
        c.close();
        return chunk;
    }

    public void addChunk(ChunkInfo chunk) {
        ContentValues values = new ContentValues();
        values.put("dkey", chunk.getKey());
        values.put("idx", chunk.getIndex());
        values.put("downloaded", chunk.getDownloaded());
        // Adding an existing chunk replaces its row instead of failing.
        getWritableDatabase().insertWithOnConflict("chunk", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateChunk(ChunkInfo chunk) {
        ContentValues values = new ContentValues();
        values.put("downloaded", chunk.getDownloaded());
        // Updates nothing when no row exists, so a chunk must be added before it is updated.
        getWritableDatabase().update("chunk", values, "dkey = ? and idx = ?",
                new String[]{chunk.getKey(), String.valueOf(chunk.getIndex())});
    }

    /**
     * A length is saved when a file starts anew and when it is complete: either way the key's
     * earlier chunk progress no longer applies, so it is dropped.
     */
    public void saveFileLength(String key, int length) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("dkey", key);
        values.put("length", length);
        db.insertWithOnConflict("filelength", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // The chunk rows are deleted after the new length is stored.
        db.delete("chunk", "dkey = ?", new String[]{key});
    }
}
