/*
 * Static query helpers that open a database file by path, run a LIKE search built from a
 * column-to-value map, and return a cursor. Closing that cursor also closes its connection, so
 * callers must close it. rebuildDatabase deletes the file and copies it again from assets through
 * AssetDatabaseHelper.
 */
package com.evvenix.base;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

import com.evvenix.xyq.GameApplication;

import java.io.File;
import java.util.Map;

public class DatabaseQuery {
    /**
     * Read when the class loads; only rebuildDatabase uses it.
     */
    private static Context appContext = GameApplication.appContext;
    /**
     * Example: params {name: sword}, levels 10 and 20 and limit 5 give "Select * from T where name
     * like ? and  level >= 10 and level <= 20 order by level desc limit 5" with the argument
     * %sword%. Every entry ends in "and", so an empty map leaves only the level filter.
     */
    public static Cursor queryByLevel(String dbPath, String table, Map<String, String> params, String minLevel, String maxLevel, int limit) {
        // Opened without create: a query before the copy leaves no empty file for copyDatabase to keep.
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        StringBuilder builder = new StringBuilder();
        builder.append("Select * from ");
        builder.append(table);
        builder.append(" where ");
        // Values are bound as arguments in map iteration order, which is the order the
        // placeholders are written in; table, columns, levels and limit go into the SQL text as
        // given.
        String[] argsArray = new String[params.size()];
        int i = 0;

        for(Map.Entry<String, String> entry: params.entrySet()) {
            String value = entry.getValue();
            String col = entry.getKey();
                builder.append(col);
                builder.append(" like ?");
                builder.append(" and ");
                argsArray[i] = "%" + value + "%";
                i++;
        }

        builder.append(" level >= ");
        builder.append(minLevel);
        builder.append(" and level <= ");
        builder.append(maxLevel);
        builder.append(" order by level");
        builder.append(" desc ");
        builder.append("limit ");
        builder.append(limit);
        String sql = builder.toString();
        // Closing the cursor closes its database connection as well.
        return new CursorWrapper(db.rawQuery(sql, argsArray)) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    /**
     * Works like queryByLevel without the level filter and sort. Example: {a: x, b: y} with limit
     * 3 gives "where a like ? and b like ? limit 3" with the arguments %x% and %y%.
     */
    public static Cursor queryLike(String dbPath, String table, Map<String, String> params, int limit) {
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
        StringBuilder builder = new StringBuilder();
        builder.append("Select * from ");
        builder.append(table);
        builder.append(" where ");
        String[] argsArray = new String[params.size()];
        int i = 0;

        for(Map.Entry<String, String> entry: params.entrySet()) {
            String value = entry.getValue();
            String col = entry.getKey();
            // The last entry ends with a space instead of "and", so "limit" follows it directly.
            if (i == argsArray.length - 1) {
                builder.append(col);
                builder.append(" like ?");
                builder.append(" ");
            } else {
                builder.append(col);
                builder.append(" like ?");
                builder.append(" and ");
            }

            argsArray[i] = "%" + value + "%";
            i++;
        }

        builder.append("limit ");
        builder.append(limit);
        String sql = builder.toString();
        // Closing the cursor closes its database connection as well.
        return new CursorWrapper(db.rawQuery(sql, argsArray)) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    /**
     * copyDatabase copies only when its own path holds no openable database, so dbPath must be the
     * path this helper picks for dbName for the delete to force a fresh copy. Failures are
     * printed, not passed on.
     */
    public static void rebuildDatabase(String dbPath, String dbName, String assetDir, int endIndex) {
        try {
            File db = new File(dbPath);
            db.delete();
            AssetDatabaseHelper databaseHelper = new AssetDatabaseHelper(appContext, dbName, assetDir, endIndex);
            databaseHelper.copyDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
