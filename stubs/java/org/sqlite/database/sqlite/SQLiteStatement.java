// Stand-in for org.sqlite.database.sqlite.SQLiteStatement (SQLite's Android bindings, not served by
// any registry): the called members, handed on to android.database.sqlite.SQLiteStatement.
package org.sqlite.database.sqlite;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }

    public long executeInsert() {
        return statement.executeInsert();
    }

    public void execute() {
        statement.execute();
    }

    public void close() {
        statement.close();
    }

    @Override
    public String toString() {
        return statement.toString();
    }
}
