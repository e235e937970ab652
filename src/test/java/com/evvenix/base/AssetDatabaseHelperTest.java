/*
 * Checks the asset database helper and the query helpers under Robolectric. A corrupt copy on disk
 * is replaced from the assets, and keyword values are bound rather than spliced into SQL. Closing
 * a returned cursor closes its database, and a failed copy leaves no file behind. Each test builds
 * its own helper and calls copyDatabase before it queries the path from getDbPath.
 */
package com.evvenix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteException;

import com.evvenix.xyq.GameApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AssetDatabaseHelperTest {

    @Test
    public void aBrokenCopyIsReplacedAndKeywordsAreBoundAsValues() throws Exception {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(GameApplication.appContext, "xyqequip.db", "db/");
        // The directory may not exist in a fresh sandbox, and without it the stream below could
        // not create the file.
        new File(helper.dbDir).mkdirs();
        FileOutputStream out = new FileOutputStream(helper.getDbPath());
        out.write("not a database".getBytes());
        out.close();
        // The copy runs over a file that exists but is not a database, so the queries below
        // succeed only if the copy replaced it.
        helper.copyDatabase();

        // Two rows match the keyword between levels 60 and 90 with a limit of 2, and the first row
        // has level 90, so higher levels come first.
        Cursor c = DatabaseQuery.queryByLevel(helper.getDbPath(), "equip", Collections.singletonMap("name", "甲"), "60", "90", 2);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(90, c.getInt(c.getColumnIndex("level")));
        c.close();
        // Spliced into the SQL, the quoted text would add an or-clause matching every row from 0
        // to 200; bound as a value, it matches no name.
        c = DatabaseQuery.queryByLevel(helper.getDbPath(), "equip", Collections.singletonMap("name", "' or '1'='1"), "0", "200", 50);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void closingAQueryCursorClosesItsDatabase() throws Exception {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(GameApplication.appContext, "xyqequip.db", "db/");
        helper.copyDatabase();
        for (Cursor c : new Cursor[] {
                DatabaseQuery.queryByLevel(helper.getDbPath(), "equip", Collections.singletonMap("name", "甲"), "0", "200", 5),
                DatabaseQuery.queryLike(helper.getDbPath(), "equip", Collections.singletonMap("name", "甲"), 5) }) {
            // A query may come back wrapped, and only the underlying SQLiteCursor reaches the
            // database it was opened on.
            Cursor query = c instanceof CursorWrapper ? ((CursorWrapper) c).getWrappedCursor() : c;
            c.close();
            assertFalse(((SQLiteCursor) query).getDatabase().isOpen());
        }
    }

    @Test
    public void aFailedCopyThrowsAndLeavesNoFile() {
        AssetDatabaseHelper helper = new AssetDatabaseHelper(GameApplication.appContext, "parts.db", "db/", 1);
        assertThrows(IOException.class, helper::copyDatabase);
        assertFalse(new File(helper.getDbPath()).exists());
        // a query on the missing copy fails and leaves no empty file that the next copy would keep
        assertThrows(SQLiteException.class, () -> DatabaseQuery.queryByLevel(helper.getDbPath(), "equip", Collections.singletonMap("name", "甲"), "0", "200", 5));
        assertFalse(new File(helper.getDbPath()).exists());
    }
}
