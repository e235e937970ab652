/*
 * Keeps a per-user copy of favorite items and favorite heroes in a local SQLite database, one
 * table for each. A caller constructs it and calls open(), which creates the helper and gets a
 * writable handle. The replace methods then overwrite a user's rows, and the static query methods
 * read them back. The handle sits in a static field, so every instance and both static queries
 * share whichever database the most recent open() returned.
 */
package com.evvenix.xyq.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class FavoritesDatabase {
	/**
	 * Passed to the helper; with version 1 and an empty onUpgrade, the tables are only built by
	 * onCreate on first use of the file.
	 */
	private static final String DB_NAME = "myfav.db";
	private static final int DB_VERSION = 1;
	/**
	 * infoid, title, desc and picurl are NOT NULL, so each inserted row must carry them; userid is
	 * the column that every delete and query filters on.
	 */
	private static final String CREATE_ITEMS_TABLE_SQL = "create table myfavitems("
		+ "_id INTEGER PRIMARY KEY,"
		+ "infoid VARCHAR NOT NULL,"
		+ "title VARCHAR NOT NULL,"
		+ "desc VARCHAR NOT NULL,"
		+ "picurl VARCHAR NOT NULL,"
		+ "userid VARCHAR,"
		+ "publishtime VARCHAR,"
		+ "videourl VARCHAR);";
	
	private static final String CREATE_HEROES_TABLE_SQL = "create table myfavheros("
		+ "_id INTEGER PRIMARY KEY,"
		+ "heroid VARCHAR NOT NULL,"
		+ "name VARCHAR NOT NULL,"
		+ "nickname VARCHAR NOT NULL,"
		+ "picurl VARCHAR NOT NULL,"
		+ "userid VARCHAR);";

	private Context context = null;
	/**
	 * Shared by all instances and by the static query methods; it is null until the first open().
	 */
	private static SQLiteDatabase database;
	private FavoritesDbHelper helper;

	public FavoritesDatabase(Context ctx) {
		context = ctx;
	}

	/**
	 * Later calls reuse the existing helper, so repeated open() calls go through the same helper;
	 * returning this lets construction and open be chained.
	 */
	public FavoritesDatabase open() throws SQLException {
		if (helper != null) {
			database = helper.getWritableDatabase();
		} else {
			helper = new FavoritesDbHelper(context);
			database = helper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Closes through the helper, which closes the database it handed out; the static field still
	 * refers to that handle, so isOpen() then reports false.
	 */
	public void close() {
		if (database != null) {
			helper.close();
		}
	}

	/**
	 * Reads the shared handle, so open() must have run on some instance first.
	 */
	public boolean isOpen() {
		return database.isOpen();
	}

	/**
	 * Replaces all of the user's items in one transaction, deleting first and then reinserting. An
	 * empty list clears that user's favorites, and a closed database makes the call do nothing.
	 * Every map needs ID, TITLE, DESC, PICURL, PUBLISHED and VIDEOURL; if one fails, the
	 * transaction still ends, rolled back.
	 */
	public void replaceFavoriteItems(List<Map<String, Object>> list, String userId) {
		if(database.isOpen()) {
			database.beginTransaction();
			try {
				database.delete("myfavitems", "userid = ?", new String[]{userId});
				for(int i=0; i<list.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("infoid", list.get(i).get("ID").toString());
					values.put("title", list.get(i).get("TITLE").toString());
					values.put("desc", list.get(i).get("DESC").toString());
					values.put("picurl", list.get(i).get("PICURL").toString());
					values.put("publishtime", list.get(i).get("PUBLISHED").toString());
					values.put("videourl", list.get(i).get("VIDEOURL").toString());
					values.put("userid", userId);
					database.insert("myfavitems", null, values);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}
	
	/**
	 * Static, so it relies on the handle set by an earlier open(); it returns null rather than a
	 * cursor when that database is closed. Columns come back in the listed order, so index 0 is
	 * infoid, and the caller must close the cursor.
	 */
	public static Cursor queryFavoriteItems(String userId) {
		if(database.isOpen()) {
			return database.query("myfavitems", new String[] {"infoid","title","desc","picurl","publishtime","videourl"}, "userid = ?",
					new String[] {userId}, null, null, null);
		}
		return null;
	}
	
	/**
	 * Works like replaceFavoriteItems but for heroes: each map needs ID, NAME, NICKNAME and
	 * PICURL. An empty list just clears the user's heroes. If a key is missing, the exception ends
	 * the transaction without marking it successful, so the deletion is rolled back too.
	 */
	public void replaceFavoriteHeroes(List<Map<String, Object>> list, String userId) {
		if(database.isOpen()) {
			database.beginTransaction();
			try {
				database.delete("myfavheros", "userid = ?", new String[]{userId});
				for(int i=0; i<list.size(); i++) {
					ContentValues values = new ContentValues();
					values.put("heroid", list.get(i).get("ID").toString());
					values.put("name", list.get(i).get("NAME").toString());
					values.put("nickname", list.get(i).get("NICKNAME").toString());
					values.put("picurl", list.get(i).get("PICURL").toString());
					values.put("userid", userId);
					database.insert("myfavheros", null, values);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
	}
	
	/**
	 * Returns heroid, name, nickname and picurl for the user, in that order, or null when the
	 * shared database is closed.
	 */
	public static Cursor queryFavoriteHeroes(String userId) {
		if(database.isOpen()) {
			return database.query("myfavheros", new String[] {"heroid","name","nickname","picurl"}, "userid = ?",
					new String[] {userId}, null, null, null);
		}
		return null;
	}

	/**
	 * Creates both tables on the first getWritableDatabase() for the file; onUpgrade does nothing,
	 * so a higher DB_VERSION would leave the existing tables unchanged.
	 */
	private static class FavoritesDbHelper extends SQLiteOpenHelper {
		private static final String TAG = "INFO";

		public FavoritesDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION); // 当调用getWritableDatabase()
			// 方法调用时会创建或者打开一个现有的数据库（如果存在）并返回一个可写的数据对象

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "create table");
			db.execSQL(CREATE_ITEMS_TABLE_SQL);
			db.execSQL(CREATE_HEROES_TABLE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
