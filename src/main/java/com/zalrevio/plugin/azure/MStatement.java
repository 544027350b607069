/*
 * Wraps an Android SQLiteStatement with a type tag and binds every argument as text. The
 * compileStatement factories compile SQL on a given database, and the list and array forms bind
 * arguments right away. The tag is only stored; callers choose executeInsert, executeUpdateDelete
 * or execute themselves and close the statement through getSqlStatement.
 */
package com.zalrevio.plugin.azure;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.List;

public class MStatement {
	
	public static final int TYPE_INSERT = 18;
	public static final int TYPE_UPDATE = 19;
	public static final int TYPE_GENERAL = 20;
	private SQLiteStatement mStatement = null;
	/**
	 * The default tag, which the one-argument constructor also uses.
	 */
	private int mType = TYPE_UPDATE;
	
	private MStatement(SQLiteStatement statement, int type) {
		mStatement = statement;
		mType = type;
	}
	
	private MStatement(SQLiteStatement statement){
		this(statement, TYPE_UPDATE);
	}
	
	public int getType() {
		return mType;
	}
	
	public void setType(int type) {
		mType = type;
	}

	public SQLiteStatement getSqlStatement() {
		return mStatement;
	}
	
	public static MStatement compileStatement(SQLiteDatabase db, String sql)  {
		SQLiteStatement sqlStatement = db.compileStatement(sql);
		return new MStatement(sqlStatement);
	}
	
	/**
	 * A null array binds nothing.
	 */
	public static MStatement compileStatement(SQLiteDatabase db, String sql, String[] bindingArgs) {
		MStatement statement = compileStatement(db, sql);
		statement.bindAllArgsAsStrings(bindingArgs);
		return statement;
	}
	
	public static MStatement compileStatement(SQLiteDatabase db, String sql, List<String> bindingArgs) {
		MStatement statement = compileStatement(db, sql);
		// The array is sized to the list, so toArray fills it instead of allocating a new one.
		String[] temp = new String[bindingArgs.size()];
		statement.bindAllArgsAsStrings(bindingArgs.toArray(temp));
		return statement;
	}
	
	// 空值或"null"均以空字符串绑定
	public void bindAllArgsAsStrings(String[] bindArgs) {
        if (bindArgs != null) {
            // Binds from last to first, and SQLite parameters are 1-based, so index i takes
            // bindArgs[i-1]. For {"a", null, "null"}, index 3 and 2 get "" and 1 gets "a".
            for (int i = bindArgs.length; i != 0; i--) {
            	String value = bindArgs[i - 1];
            	// No SQL NULL is ever bound; the column receives an empty string instead.
            	if (TextUtils.isEmpty(value) || "null".equals(value)) {
            		value = "";
            	}
            	mStatement.bindString(i, value);
            }
        }
    }
	
	public void bindString(int index, String value) {
		if (TextUtils.isEmpty(value) || "null".equals(value)) {
			value = "";
    	}
		mStatement.bindString(index, value);
	}
	
	public int executeUpdateDelete() {
		return mStatement.executeUpdateDelete();
	}
	
	public long executeInsert() {
		return mStatement.executeInsert();
	}
	
	public void execute() {
		mStatement.execute();
	}

	@Override
	public String toString() {
		return "MStatement [mStatement=" + mStatement + "]";
	}
	
}
