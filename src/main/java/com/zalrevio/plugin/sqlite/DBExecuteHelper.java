/*
 * Runs one SQL statement against an Android SQLiteDatabase and reports the outcome as JSON through
 * a callback wrapper. executeSql calls executeSqlStatement, which classifies the text with
 * QueryType. Selects run directly through executeRawQuery. Every other accepted statement runs
 * inside its own non-exclusive transaction and is dispatched to executeInsert, executeUpdateDelete
 * or executeRawQuery. Insert, update and delete bind typed arguments through bindStatement, while
 * raw queries pass every argument as a string.
 */
package com.zalrevio.plugin.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.plugin.sqlite.bean.QueryType;
import com.zalrevio.plugin.sqlite.bean.SQLParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBExecuteHelper {
    /**
     * A non-null result goes to success. A null result or any exception goes to error as an object
     * with code 0, and its message is the SQLParams text or the exception message.
     */
    public static void executeSql(SQLiteDatabase db, SQLParams sqlParams, CallbackContextWrapper cbc) {
        try {
            JSONObject result = executeSqlStatement(db, sqlParams);
            if (result != null) {
                cbc.success(result);
            } else {
                JSONObject fail = new JSONObject();
                fail.put("code", 0);
                fail.put("message", sqlParams.toString());
                cbc.error(fail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject fail = new JSONObject();
                fail.put("code", 0);
                fail.put("message", e.getMessage());
                cbc.error(fail);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private static JSONObject executeSqlStatement(SQLiteDatabase db, SQLParams sqlParams) throws Exception {
        JSONObject result;
        QueryType queryType = QueryType.getType(sqlParams.getSql());
        if (queryType == QueryType.select) {
            result = executeRawQuery(db, sqlParams);
        } else if (queryType == QueryType.begin || queryType == QueryType.commit || queryType == QueryType.rollback) {
            // Selects open no transaction. Explicit begin, commit and rollback are refused with a
            // RuntimeException naming the type, while every other statement runs inside the
            // transaction opened here.
            throw new RuntimeException("no support '" + queryType.name() + "'");
        } else {
            try {
                db.beginTransactionNonExclusive();
                switch (queryType) {
                    case update:
                    case delete:
                        result = executeUpdateDelete(db, sqlParams);
                        break;
                    case insert:
                        result = executeInsert(db, sqlParams);
                        break;
                    default:
                        // Statements classified as other, such as schema changes, also go through
                        // rawQuery inside the transaction.
                        result = executeRawQuery(db, sqlParams);
                        break;
                }
                // Success is marked only after the statement returns, so the endTransaction in the
                // finally block commits it. If the statement throws, this line is skipped,
                // endTransaction rolls back, and the exception is rethrown to executeSql.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Bind indices are 1-based, so argument i goes to placeholder i + 1. The numeric checks come
     * before the null check: Float and Double bind as double, other Numbers bind as long, and JSON
     * null binds as NULL. Everything else binds as its string form after
     * UnicodeConverter.mixToString. For example, [1.5, 7, null, "a"] binds 1.5 at 1, 7 at 2, NULL
     * at 3 and the converted "a" at 4. With no argument array, nothing is bound.
     */
    private static SQLiteStatement bindStatement(SQLiteDatabase db, SQLParams sqlParams) throws Exception {
        SQLiteStatement myStatement = db.compileStatement(sqlParams.getSql());
        JSONArray sqlArgs = sqlParams.getParams();
        if (sqlArgs != null) {
            int size = sqlArgs.length();
            for (int i = 0; i < size; i++) {
                if (sqlArgs.get(i) instanceof Float || sqlArgs.get(i) instanceof Double) {
                    myStatement.bindDouble(i + 1, sqlArgs.getDouble(i));
                } else if (sqlArgs.get(i) instanceof Number) {
                    myStatement.bindLong(i + 1, sqlArgs.getLong(i));
                } else if (sqlArgs.isNull(i)) {
                    myStatement.bindNull(i + 1);
                } else {
                    String source = sqlArgs.getString(i);
                    String target = UnicodeConverter.mixToString(source);
                    myStatement.bindString(i + 1, target);
                }
            }
        }

        return myStatement;
    }

    private static JSONObject executeInsert(SQLiteDatabase db, SQLParams sqlParams) throws Exception {
        JSONObject result = new JSONObject();
        SQLiteStatement myStatement = bindStatement(db, sqlParams);
        long insertId;
        try {
            insertId = myStatement.executeInsert();
        } finally {
            myStatement.close();
        }
        // executeInsert gives -1 when no row was inserted, so that case reports rowsAffected 0 and
        // omits insertId. Otherwise the new row id is returned with rowsAffected 1.
        if (insertId != -1) {
            result.put("insertId", insertId);
            result.put("rowsAffected", 1);
        } else {
            result.put("rowsAffected", 0);
        }
        return result;
    }

    private static JSONObject executeUpdateDelete(SQLiteDatabase db, SQLParams sqlParams) throws Exception {
        JSONObject result = new JSONObject();
        SQLiteStatement executeStatement = bindStatement(db, sqlParams);
        int rowsAffected;
        try {
            rowsAffected = executeStatement.executeUpdateDelete();
        } finally {
            executeStatement.close();
        }
        // A -1 count is reported as 0 rather than passed on.
        if (rowsAffected != -1) {
            result.put("rowsAffected", rowsAffected);
        } else {
            result.put("rowsAffected", 0);
        }
        return result;
    }

    private static JSONObject executeRawQuery(SQLiteDatabase db, SQLParams sqlParams) throws Exception {

        Cursor cur = null;
        JSONObject rowsResult = new JSONObject();

        JSONArray sqlArgs = sqlParams.getParams();
        if (sqlArgs == null) {
            sqlArgs = new JSONArray();
        }
        // rawQuery takes only strings, so each argument is sent in its string form. A JSON null
        // becomes the empty string rather than SQL NULL.
        String[] params = new String[sqlArgs.length()];
        for (int j = 0; j < params.length; j++) {
            params[j] = sqlArgs.isNull(j) ? "" : sqlArgs.getString(j);
        }
        cur = db.rawQuery(sqlParams.getSql(), params);
        // The rows key is added only when the cursor has at least one row, so an empty result
        // holds just rowsAffected, which this path always sets to 0.
        if (cur != null && cur.moveToFirst()) {
            JSONArray rowsArrayResult = new JSONArray();
            String key = "";
            int colCount = cur.getColumnCount();

            do {
                JSONObject row = new JSONObject();
                for (int i = 0; i < colCount; ++i) {
                    // Values are keyed by column name, so when two columns share a name, the later
                    // one overwrites the earlier in the row object.
                    key = cur.getColumnName(i);

                    switch (cur.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(key, JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(key, cur.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(key, cur.getDouble(i));
                            break;
                        default:
                            String source = cur.getString(i);
                            String target = UnicodeConverter.mixToString(source);
                            row.put(key, target);
                    }

                }
                rowsArrayResult.put(row);
            } while (cur.moveToNext());

            rowsResult.put("rows", rowsArrayResult);
        }
        rowsResult.put("rowsAffected", 0);

        if (cur != null) {
            cur.close();
        }

        return rowsResult;
    }
}
