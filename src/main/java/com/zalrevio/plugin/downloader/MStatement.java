package com.zalrevio.plugin.downloader;

import android.text.TextUtils;

import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

public class MStatement {
	public static final int TYPE_UPDATE = 19;
	public static final int TYPE_INSERT = 18;
	public static final int TYPE_GENERAL = 20;
	private SQLiteStatement mStatement = null;
	private int mType = TYPE_UPDATE;

	private MStatement(SQLiteStatement statement, int type) {
		mStatement = statement;
		mType = type;
	}

	private MStatement(SQLiteStatement statement) {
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

	public static MStatement compileStatement(SQLiteDatabase db, String sql) {
		SQLiteStatement sqlStatement = db.compileStatement(sql);
		return new MStatement(sqlStatement);
	}

	/**
	 * @param bindArgs
	 *            注意：其里面的值必须是字符串
	 */
	public static MStatement compileStatement(SQLiteDatabase db, String sql,
			String[] bindArgs) {
		MStatement statement = compileStatement(db, sql);
		statement.bindAllArgsAsStrings(bindArgs);
		return statement;
	}

	/**
	 * @param bindArgs
	 *            注意：其里面的值必须是字符串
	 */
	public static MStatement compileStatement(SQLiteDatabase db, String sql,
			List<String> bindArgs) {
		MStatement statement = compileStatement(db, sql);
		String[] arrays = new String[bindArgs.size()];
		statement.bindAllArgsAsStrings(bindArgs.toArray(arrays));
		return statement;
	}

	/**
	 * Binds the given Strings to the statement. Empty values and "null" are
	 * bound as an empty string.
	 * Note: The arguments are 1 indexed.
	 *
	 * @param bindArgs
	 *            注意：其里面的值必须是字符串
	 */
	public void bindAllArgsAsStrings(String[] bindArgs) {
		if (bindArgs != null) {
			for (int i = bindArgs.length; i != 0; i--) {
				String value = bindArgs[i - 1];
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

	/**
	 * Execute a statement that is an update or delete statement.
	 *
	 * @return the number of rows affected by this SQL statement execution.
	 */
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
