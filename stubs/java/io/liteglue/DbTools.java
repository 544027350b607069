// Stand-in for io.liteglue.DbTools (the sqlite-connector's helper, not served by any registry):
// opens and closes a database file, handed on to android.database.sqlite.
package io.liteglue;

import org.sqlite.database.sqlite.SQLiteDatabase;

import java.io.File;

public final class DbTools {
    private DbTools() {
    }

    public static SQLiteDatabase getDatabase(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) parent.mkdirs();
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    public static void close(SQLiteDatabase db) {
        if (db != null) db.close();
    }
}
