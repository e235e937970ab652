/*
 * Copies a prebuilt SQLite database out of the app's assets into a directory on disk and opens it
 * read-only. The constructor fixes the target directory. It uses a folder under
 * AppConstants.ROOT_DIR when external storage is mounted and the folder is writable, and the app's
 * databases folder otherwise. copyDatabase must run before getDatabase. It skips the copy when the
 * target file already opens as a database, and otherwise writes either one asset file or a run of
 * numbered part files joined end to end. onCreate and onUpgrade do nothing, so the schema and data
 * come only from the copied file.
 */
package com.evvenix.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.evvenix.xyq.GameApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

public class AssetDatabaseHelper extends SQLiteOpenHelper {
    private String dbName;
    /**
     * Prefix inside assets that every constructor replaces; it must end with a slash because it is
     * joined to dbName by plain string concatenation.
     */
    private String assetDir = "db/";
    /**
     * First and last part numbers, both inclusive; an endIndex of 0 makes copyDatabase copy a
     * single asset file instead of parts.
     */
    private int startIndex = 0;
    private int endIndex = 0;

    public static final String ASSET_DB_DIR =  AppConstants.ROOT_DIR + "database/";
    /**
     * Resolved once when the class loads, so GameApplication.appContext must already be set by
     * then; the value is the parent of the files directory plus /databases/.
     */
    public static final String DEFAULT_DB_DIR =  GameApplication.appContext.getFilesDir()
            .getParent() + "/databases/";
    /**
     * Target directory, which like assetDir must end with a slash, because the copy, the existence
     * check and the open all build their path as dbDir + dbName.
     */
    public String dbDir = DEFAULT_DB_DIR;

    private final Context context;
    /**
     * Read-only handle cached by getDatabase and released in close.
     */
    private SQLiteDatabase database;
    private static int DEFAULT_VERSION = 1;

    /**
     * With chooseDir true the directory is picked at once through chooseDbDir; with false, dbDir
     * stays at DEFAULT_DB_DIR unless the caller assigns it.
     */
    public AssetDatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version, String assetDir, int endIndex, boolean chooseDir) {
        super(context, dbName, null, version);

        this.context = context;
        this.dbName = dbName;
        this.assetDir = assetDir;
        this.endIndex = endIndex;

        if (chooseDir) {
            chooseDbDir();
        }
    }

    public AssetDatabaseHelper(Context context, String dbName, String assetDir, int endIndex, boolean chooseDir) {
        this(context, dbName, null, DEFAULT_VERSION, assetDir, endIndex, chooseDir);
    }

    public AssetDatabaseHelper(Context context, String dbName, String assetDir, int endIndex) {
        this(context, dbName, null, DEFAULT_VERSION, assetDir, endIndex, true);
    }

    public AssetDatabaseHelper(Context context, String dbName, String assetDir, boolean chooseDir) {
        this(context, dbName, null, DEFAULT_VERSION, assetDir, 0, chooseDir);
    }

    public AssetDatabaseHelper(Context context, String dbName, String assetDir) {
        this(context, dbName, null, DEFAULT_VERSION, assetDir, 0, true);
    }

    /**
     * 将asset下的数据库复制到dbDir下；数据库已存在时不复制;
     *
     * @throws java.io.IOException
     */
    public void copyDatabase() throws IOException {

        // The copy is skipped only when the target file exists and opens; a file that fails to
        // open is treated as missing.
        if (databaseExists()) {
            Log.d("BaseDbHelper", dbName + "数据库已存在");
        } else {
            try {
                File dir = new File(dbDir);
                if (!dir.exists()) dir.mkdirs();
                File dbFile = new File(dbDir + dbName);
                // A file that exists but did not open as a database is removed, so the copy starts
                // from nothing.
                if (dbFile.exists()) dbFile.delete();
                // With endIndex 2 the parts dbName.3h0, dbName.3h1 and dbName.3h2 are joined; with
                // 0 the single asset assetDir + dbName is copied.
                if (endIndex > 0) {
                    copyFromParts();
                } else {
                    copyFromAssets();
                }
            } catch (IOException e) {
                // A failed copy leaves no partial file behind, so the next call copies again, and
                // the failure goes to the caller.
                new File(dbDir + dbName).delete();
                throw e;
            }
        }
    }

    /**
     * 判断数据库文件是否存在并且能够打开；
     *
     * @return 数据库可用时返回true
     */
    private boolean databaseExists() {
        boolean exists = false;
        //数据库存放路径
        String DB_PATH = dbDir + dbName;
        SQLiteDatabase checkDB = null;
        // Any SQLiteException from the open, such as a file that is not a database, counts as
        // absent.
        try {
            //打开数据库
            File dbFile = new File(DB_PATH);
            if (!dbFile.exists()) {
                return exists;
            }
            checkDB = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return exists;
        }

        // The handle is only a probe and is closed right away; the reference stays non-null after
        // close, so the check below still sees that the open worked.
        if (null != checkDB) {
            checkDB.close();
        }

        if (null != checkDB) {
            exists = true;
        } else {
            exists = false;
        }

        return exists;
    }

    /**
     * 通过FileOutputStream与InputStream的方式将数据库文件复制到dbDir下;
     *
     * @throws IOException
     */
    private void copyFromAssets() throws IOException {
        //将asset下的数据库文件读入输入流
        InputStream assetDbStream = context.getAssets().open(assetDir + dbName);
        //复制到dbDir下的路径
        String distPath = dbDir + dbName;

        OutputStream dbOutputStream = null;
        try {
            //将资源文件以数据流的方式输出至目的文件路径下
            dbOutputStream = new BufferedOutputStream(new FileOutputStream(distPath));
            byte[] buffer = new byte[8092];
            int length;
            while ((length = assetDbStream.read(buffer)) > 0) {
                dbOutputStream.write(buffer, 0, length);
            }
            dbOutputStream.flush();
        } finally {
            // the asset stream is closed even when the output fails to open or to close
            try {
                if (dbOutputStream != null) dbOutputStream.close();
            } finally {
                assetDbStream.close();
            }
        }
    }

    private void copyZippedFromAssets() throws IOException {
        //将asset下的数据库文件读入输入流
        InputStream assetDbStream = context.getAssets().open(assetDir + dbName + ".zip");
        //复制到dbDir下的路径
        File dest = new File(dbDir, dbName);
        String distPath = dest.getAbsolutePath();

        OutputStream dbOutputStream = null;

        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(assetDbStream));
        try {
            //将资源文件以数据流的方式输出至目的文件路径下
            dbOutputStream = new FileOutputStream(distPath);
            while(zipInputStream.getNextEntry() != null){
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] updateBuffer = new byte[8092];
                int byteCount;
                while ((byteCount = zipInputStream.read(updateBuffer)) != -1)
                {
                    byteArrayOutputStream.write(updateBuffer, 0, byteCount);
                }

                byteArrayOutputStream.writeTo(dbOutputStream);
            }
        }
        finally {
            // the zip stream closes the asset stream too, also when the output failed to open
            zipInputStream.close();
            if (dbOutputStream != null) {
                dbOutputStream.flush();
                dbOutputStream.close();
            }
            assetDbStream.close();
        }
    }

    /**
     * Joins the numbered asset parts in ascending order into one file. If any part cannot be
     * opened or read, the IOException reaches copyDatabase, which deletes the incomplete file.
     */
    private void copyFromParts() throws IOException {
        String distPath = dbDir + dbName;
        OutputStream dbOutputStream = new FileOutputStream(distPath);
        try {
            // The bound is endIndex + 1, so the last part, endIndex itself, is included.
            for(int i = startIndex; i < endIndex + 1; i++) {
                InputStream assetDbStream = context.getAssets().open(assetDir + dbName + ".3h" + i);
                try {
                    byte[] buffer = new byte[8092];
                    int length;
                    while ((length = assetDbStream.read(buffer)) > 0) {
                        dbOutputStream.write(buffer, 0, length);
                    }
                    dbOutputStream.flush();
                } finally {
                    assetDbStream.close();
                }
            }
        } finally {
            // Runs even when a part fails, so the output file handle is not left open.
            dbOutputStream.close();
        }
        Log.d("BaseDbHelper", dbName + "数据库已复制");
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }

        super.close();
    }

    /**
     * Left empty because getDatabase opens the file directly rather than through the base helper,
     * and the tables come from the copied file.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Opens the copied file read-only on first use or after it was closed, and reuses the handle
     * otherwise; the file must already be in dbDir, so copyDatabase has to run first.
     */
    public SQLiteDatabase getDatabase() {
        if (database == null || !database.isOpen()) {
            String path = dbDir + dbName;
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        }

        return database;
    }

    /**
     * Starts from the default each time, then switches to ASSET_DB_DIR only if external storage is
     * mounted and the folder, created if needed, is writable. Returns true when the external
     * folder was chosen, though the constructor ignores the result.
     */
    private boolean chooseDbDir() {
        dbDir = DEFAULT_DB_DIR;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File asset_dir = new File(ASSET_DB_DIR);
            if (!asset_dir.exists()) {
                asset_dir.mkdirs();
            }

            if (asset_dir.canWrite()) {
                dbDir = ASSET_DB_DIR;
                return true;
            }
        }

        return false;
    }

    /**
     * The same path that copyDatabase writes and getDatabase opens, in the form the dbPath
     * arguments of DatabaseQuery expect.
     */
    public String getDbPath() {
        return dbDir + dbName;
    }
}
