/*
 * Keeps one SQLiteDatabase handle per absolute file path in a singleton map, with every method
 * synchronized on that singleton. open resolves the path with FileUtils.getAbsolutePath, reuses a
 * handle that is still open, and otherwise opens or creates the file. close removes the handle and
 * closes it, and delete removes the database files.
 */
package com.zalrevio.core.utils;

import android.database.sqlite.SQLiteDatabase;

import com.zalrevio.core.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The open databases, one handle per file path.
 */
public final class DBOpenHelper {
    private static final DBOpenHelper INSTANCE = new DBOpenHelper();

    private final Map<String, SQLiteDatabase> databases = new HashMap<>();

    private DBOpenHelper() {
    }

    public static DBOpenHelper getInstance() {
        return INSTANCE;
    }

    public synchronized SQLiteDatabase open(String path) {
        String file = FileUtils.getAbsolutePath(path);
        SQLiteDatabase database = databases.get(file);
        // A handle that was closed through the database object itself is replaced by a new one.
        if (database == null || !database.isOpen()) {
            new File(file).getParentFile().mkdirs();
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
            databases.put(file, database);
        }
        return database;
    }

    public synchronized SQLiteDatabase getDatabase(String path) {
        // Null when the path was never opened; the handle may already be closed.
        return databases.get(FileUtils.getAbsolutePath(path));
    }

    public synchronized void close(String path) {
        SQLiteDatabase database = databases.remove(FileUtils.getAbsolutePath(path));
        if (database != null) database.close();
    }

    public synchronized boolean delete(String path) {
        // deleteDatabase also removes the journal, -shm and -wal files; the handle in the map
        // stays there, so call close first.
        return SQLiteDatabase.deleteDatabase(new File(FileUtils.getAbsolutePath(path)));
    }
}
