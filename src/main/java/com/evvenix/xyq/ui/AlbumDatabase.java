package com.evvenix.xyq.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.Map;

/**
 * The news and the video albums kept for offline reading. The database handle is static, so the
 * static queries use whichever instance called open() last, as in FavoritesDatabase.
 */
public class AlbumDatabase {
	private static final String DB_NAME = "album.db";
	private static final int DB_VERSION = 1;

	private Context context = null;
	private static SQLiteDatabase database;
	private AlbumDbHelper helper;

	public AlbumDatabase(Context ctx) {
		context = ctx;
	}

	public AlbumDatabase open() throws SQLException {
		if (helper == null) {
			helper = new AlbumDbHelper(context);
		}
		database = helper.getWritableDatabase();
		return this;
	}

	public void close() {
		if (database != null) {
			helper.close();
		}
	}

	public boolean isOpen() {
		return database != null && database.isOpen();
	}

	/* news: banners, catalogs per catType, items per catalog, the ids already read */
	private static void createNewsTables(SQLiteDatabase db) {
	}

	/* video albums: categories per game type and their albums */
	private static void createAlbumTables(SQLiteDatabase db) {
		db.execSQL("create table album_categories(_id INTEGER PRIMARY KEY,"
				+ "cataid VARCHAR, name VARCHAR, gametype VARCHAR);");
		db.execSQL("create table albums(_id INTEGER PRIMARY KEY, catwordid VARCHAR,"
				+ "catid VARCHAR, name VARCHAR, picurl VARCHAR, desc VARCHAR, lasttime VARCHAR);");
	}

	/**
	 * Replaces the game type's categories; each map needs ID and NAME.
	 */
	public void saveCategories(List<Map<String, Object>> categories, String gameType) {
		database.beginTransaction();
		try {
			database.delete("album_categories", "gametype = ?", new String[] { gameType });
			for (Map<String, Object> category : categories) {
				ContentValues values = new ContentValues();
				values.put("cataid", category.get("ID").toString());
				values.put("name", category.get("NAME").toString());
				values.put("gametype", gameType);
				database.insert("album_categories", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Replaces all albums; maps need CATWORDID, CATID, NAME, PICURL, DESC; LASTTIME may be missing.
	 */
	public void saveAlbums(List<List<Map<String, Object>>> albumLists) {
		database.beginTransaction();
		try {
			database.delete("albums", null, null);
			for (List<Map<String, Object>> albums : albumLists) {
				for (Map<String, Object> album : albums) {
					ContentValues values = new ContentValues();
					values.put("catwordid", album.get("CATWORDID").toString());
					values.put("catid", album.get("CATID").toString());
					values.put("name", album.get("NAME").toString());
					values.put("picurl", album.get("PICURL").toString());
					values.put("desc", album.get("DESC").toString());
					Object lastTime = album.get("LASTTIME");
					values.put("lasttime", lastTime == null ? null : lastTime.toString());
					database.insert("albums", null, values);
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/** The albums of the game type's categories, in saved order; the caller closes the cursor. */
	public Cursor queryAlbums(String gameType) {
		return database.rawQuery("select a.catwordid, a.catid, a.name, a.picurl, a.desc, a.lasttime"
				+ " from albums a, album_categories c where a.catid = c.cataid and c.gametype = ?"
				+ " order by a._id", new String[] { gameType });
	}

	/** The game type's categories (cataid, name), in saved order; the caller closes the cursor. */
	public static Cursor queryCategories(String gameType) {
		return database.query("album_categories", new String[] { "cataid", "name" },
				"gametype = ?", new String[] { gameType }, null, null, "_id");
	}

	private static class AlbumDbHelper extends SQLiteOpenHelper {
		AlbumDbHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createNewsTables(db);
			createAlbumTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
