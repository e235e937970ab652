/*
 * Stores news and video-album data in a local SQLite file, album.db. open() creates the helper
 * once per instance and puts its writable database in the static field database, which both the
 * save methods and the static query methods use. Every method checks isDatabaseOpen first. When no
 * database is open, a save does nothing and a query returns null. Each save replaces its slice of
 * a table inside one transaction: it deletes the old rows, then inserts the new ones in list
 * order. The queries sort by _id, so they return rows in the order they were saved.
 */
package com.evvenix.xyq.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The news and the video albums kept for offline reading. The database handle is static, so the
 * static queries use whichever instance called open() last, as in FavoritesDatabase.
 */
public class AlbumDatabase {
	private static final String DB_NAME = "album.db";
	private static final int DB_VERSION = 1;

	private Context context = null;
	/**
	 * close() leaves this field set. After a close, isOpen and isDatabaseOpen rely on
	 * SQLiteDatabase.isOpen() returning false.
	 */
	private static SQLiteDatabase database;
	private AlbumDbHelper helper;

	public AlbumDatabase(Context ctx) {
		context = ctx;
	}

	/**
	 * On first use, getWritableDatabase builds the tables through AlbumDbHelper.onCreate; it can
	 * throw SQLException if the file cannot be opened.
	 */
	public AlbumDatabase open() throws SQLException {
		if (helper == null) {
			helper = new AlbumDbHelper(context);
		}
		database = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Closes through the helper, which owns the connection.
	 */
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
		db.execSQL("create table banners(_id INTEGER PRIMARY KEY, picurl VARCHAR, type VARCHAR, infoid VARCHAR)");
		db.execSQL("create table catalogs(_id INTEGER PRIMARY KEY, cattype VARCHAR, cataid VARCHAR, name VARCHAR)");
		db.execSQL("create table infoitems(_id INTEGER PRIMARY KEY, cattype VARCHAR, subcatid VARCHAR, infoid VARCHAR,"
				+ " title VARCHAR, desc VARCHAR, picurl VARCHAR, publishtime VARCHAR, videourl VARCHAR)");
		db.execSQL("create table readinfo(infoid VARCHAR PRIMARY KEY)");
	}

	private static Cursor newsQuery(String table, String[] columns, String where, String[] args) {
		// "_id" is the insertion order, since each save deletes and then inserts in list order.
		return isDatabaseOpen() ? database.query(table, columns, where, args, null, null, "_id") : null;
	}

	private static boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}

	/** picurl, type (the banner's target) and infoid (the item id, or the role id of a role banner). */
	public static Cursor queryBanners() {
		return newsQuery("banners", new String[] {"picurl", "type", "infoid"}, null, null);
	}

	public static Cursor queryCatalogs(String catType) {
		return newsQuery("catalogs", new String[] {"cataid", "name"}, "cattype = ?", new String[] {catType});
	}

	private static final String[] ITEM_COLUMNS = {"subcatid", "infoid", "title", "picurl", "desc", "publishtime", "videourl"};

	public static Cursor queryAllSubItems(String catType) {
		return newsQuery("infoitems", ITEM_COLUMNS, "cattype = ?", new String[] {catType});
	}

	public static Cursor queryInfoItems(String subCatId, String catType) {
		return newsQuery("infoitems", ITEM_COLUMNS, "subcatid = ? and cattype = ?", new String[] {subCatId, catType});
	}

	/** Replaces all banners; each map has TARGET and PICURL, and ITEMID or ROLEID. */
	public void saveBanners(List<Map<String, Object>> banners) {
		if (!isDatabaseOpen()) {
			return;
		}
		// The delete and all inserts commit together. If anything throws, endTransaction runs
		// without setTransactionSuccessful, the whole batch rolls back, and the previous banners
		// stay.
		database.beginTransaction();
		try {
			database.delete("banners", null, null);
			for (Map<String, Object> banner : banners) {
				ContentValues values = new ContentValues();
				values.put("picurl", String.valueOf(banner.get("PICURL")));
				values.put("type", String.valueOf(banner.get("TARGET")));
				// A banner with TARGET "role" stores its ROLEID; any other target stores ITEMID. A
				// missing id is stored as "".
				Object id = "role".equals(banner.get("TARGET")) ? banner.get("ROLEID") : banner.get("ITEMID");
				values.put("infoid", id == null ? "" : id.toString());
				database.insert("banners", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/** Replaces the catalogs of catType, in list order; each map has ID and NAME. */
	public void saveCatalogs(List<Map<String, Object>> catalogs, String catType) {
		if (!isDatabaseOpen()) {
			return;
		}
		database.beginTransaction();
		try {
			database.delete("catalogs", "cattype = ?", new String[] {catType});
			for (Map<String, Object> catalog : catalogs) {
				ContentValues values = new ContentValues();
				values.put("cattype", catType);
				// toString on a missing ID or NAME throws a NullPointerException. The transaction
				// then rolls back, and the catalogs of catType stay as they were.
				values.put("cataid", catalog.get("ID").toString());
				values.put("name", catalog.get("NAME").toString());
				database.insert("catalogs", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/** Replaces the items of one catalog, in list order; each map has ID, TITLE, DESC, PICURL, PUBLISHED and VIDEOURL. */
	public void saveInfoItems(List<Map<String, Object>> items, String subCatId, String catType) {
		if (!isDatabaseOpen()) {
			return;
		}
		database.beginTransaction();
		try {
			// Deletes only one catalog's rows within one catType; other catalogs are untouched.
			database.delete("infoitems", "subcatid = ? and cattype = ?", new String[] {subCatId, catType});
			for (Map<String, Object> item : items) {
				ContentValues values = new ContentValues();
				values.put("cattype", catType);
				values.put("subcatid", subCatId);
				values.put("infoid", item.get("ID").toString());
				values.put("title", item.get("TITLE").toString());
				values.put("desc", item.get("DESC").toString());
				values.put("picurl", item.get("PICURL").toString());
				values.put("publishtime", item.get("PUBLISHED").toString());
				values.put("videourl", item.get("VIDEOURL").toString());
				database.insert("infoitems", null, values);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	/** Adds the ids to those already read. */
	public void saveShownIds(Set<String> ids) {
		// Each id is inserted on its own, with no shared transaction, so a failure partway through
		// keeps the ids already written.
		for (String id : ids) {
			markInfoRead(id);
		}
	}

	public void markInfoRead(String id) {
		if (isDatabaseOpen()) {
			ContentValues values = new ContentValues();
			values.put("infoid", id);
			// infoid is the table's primary key. An id that is already there is skipped instead of
			// causing an error, so marking the same item twice is harmless.
			database.insertWithOnConflict("readinfo", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		}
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
		if (!isDatabaseOpen()) {
			return;
		}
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
		if (!isDatabaseOpen()) {
			return;
		}
		database.beginTransaction();
		try {
			// Clears the albums of every game type, unlike saveCategories, which replaces only one
			// game type's rows.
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
					// A missing LASTTIME is stored as SQL NULL; every other key must be present or
					// toString throws and the batch rolls back.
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
		// Joins each album's catid to a category's cataid within gameType. Albums whose catid has
		// no category of that type are left out; if two categories of the type share a cataid,
		// each matching album comes back twice.
		return isDatabaseOpen() ? database.rawQuery("select a.catwordid, a.catid, a.name, a.picurl, a.desc, a.lasttime"
				+ " from albums a, album_categories c where a.catid = c.cataid and c.gametype = ?"
				+ " order by a._id", new String[] { gameType }) : null;
	}

	/** The game type's categories (cataid, name), in saved order; the caller closes the cursor. */
	public static Cursor queryCategories(String gameType) {
		// Returns null when no database is open, like the other queries.
		return isDatabaseOpen() ? database.query("album_categories", new String[] { "cataid", "name" },
				"gametype = ?", new String[] { gameType }, null, null, "_id") : null;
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
