package com.evvenix.xyq.ui;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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
