/*
 * Builds SQLite statement text by joining table names, column names, conflict keywords and
 * conditions exactly as given, with ? placeholders only for values. The statement helpers choose
 * the plain or OR-conflict form, compile the text through MStatement with the values bound in
 * column order, and tag the result with a type constant. UpdateSet carries the parallel column and
 * value lists that the update path needs.
 */
package com.zalrevio.plugin.downloader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * SQlite sql 拼接以及数据绑定
 */
public class MSqlBuilder {
	/**
	 * Each column string is a full definition and the trailing comma is dropped, e.g. ("t", "id
	 * INTEGER", "name TEXT") gives CREATE TABLE t(id INTEGER,name TEXT);.
	 */
	public static String createTable(String tableName, String... columns) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(tableName);
		sb.append("(");
		for (String column : columns) {
			sb.append(column);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(");");
		return sb.toString();
	}

	/**
	 * REPLACE INTO TABLE_EMP (ENAME,HIREDATE,SAL,JOB) VALUES (?,?,?,?)
	 */
	public static String replace(String tableName, List<String> columnNames) {
		return replaceOrInsert("REPLACE", tableName, columnNames);
	}

	/**
	 * INSERT INTO table-name (...) VALUES (...)
	 */
	public static String insert(String tableName, List<String> columnNames) {
		return replaceOrInsert("INSERT", tableName, columnNames);
	}

	public static String insertOnConflict(String tableName, String conflict,
			List<String> columnNames) {
		// conflict is inserted as is, e.g. IGNORE gives INSERT OR IGNORE INTO ....
		return replaceOrInsert("INSERT OR " + conflict, tableName, columnNames);
	}

	/**
	 * Returns null for a null or empty column list; otherwise emits one ? per column, e.g. head
	 * INSERT, table T and columns [a,b] give INSERT INTO T (a,b) VALUES (?,?).
	 */
	private static String replaceOrInsert(String head, String tableName,
			List<String> columnNames) {
		String sql = null;
		if (columnNames != null && columnNames.size() != 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(head + " INTO " + tableName + " (");
			for (int i = 0, len = columnNames.size(); i < len; i++) {
				String name = columnNames.get(i);
				sb.append(name);
				if (i < len - 1) {
					sb.append(",");
				}
			}
			sb.append(") VALUES (");
			for (int m = 0, len = columnNames.size(); m < len; m++) {
				sb.append("?");
				if (m < len - 1) {
					sb.append(",");
				}
			}
			sb.append(")");
			sql = sb.toString();
		}
		return sql;
	}

	public static MStatement insertStatement(SQLiteDatabase db,
			String tableName, List<String> columnNames, List<String> values,
			String conflict) {
		String sql;
		// A null or empty conflict selects the plain INSERT form.
		if (TextUtils.isEmpty(conflict)) {
			sql = insert(tableName, columnNames);
		} else {
			sql = insertOnConflict(tableName, conflict, columnNames);
		}
		// values must line up with columnNames, since the i-th value binds to the i-th
		// placeholder.
		MStatement sqlStatement = MStatement.compileStatement(db, sql, values);
		sqlStatement.setType(MStatement.TYPE_INSERT);
		return sqlStatement;
	}

	public static MStatement replaceStatement(SQLiteDatabase db,
			String tableName, List<String> columnNames, List<String> values) {
		String sql = replace(tableName, columnNames);
		MStatement sqlStatement = MStatement.compileStatement(db, sql, values);
		sqlStatement.setType(MStatement.TYPE_GENERAL);
		return sqlStatement;
	}

	/**
	 * DELETE FROM table-name
	 */
	public static String delete(String tableName) {
		return delete(tableName, null);
	}

	/**
	 * WHERE is appended only for a non-empty condition, so a null condition deletes every row of
	 * the table.
	 */
	public static String delete(String tableName, String condition) {
		StringBuilder sb = new StringBuilder();
		sb.append("DELETE FROM " + tableName);
		if (!TextUtils.isEmpty(condition)) {
			sb.append(" WHERE " + condition);
		}
		return sb.toString();
	}

	/**
	 * UPDATE OR conflict table-name SET ....
	 * 
	 * @param conflict
	 *            REPLACE, ROLLBACK, ABORT, FAIL, IGNORE选其一
	 */
	public static String updateOnConflict(String conflict, String tableName, List<String> columnNames, String condition) {
		return updateOr("UPDATE OR " + conflict, tableName, columnNames, condition);
	}

	/**
	 * Joins col=? pairs with commas. For example, head UPDATE OR IGNORE, table T, columns [a,b]
	 * and condition id = 1 give UPDATE OR IGNORE T SET a=?,b=? WHERE id = 1. Returns null when
	 * there are no columns.
	 */
	private static String updateOr(String head, String tableName, List<String> columnNames, String condition) {
		String sql = null;
		if (columnNames != null && columnNames.size() != 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(head + " " + tableName + " SET ");
			for (int j = 0, len = columnNames.size(); j < len; j++) {
				String column = columnNames.get(j);
				sb.append(column + "=?");
				if (j < len - 1) {
					sb.append(",");
				}
			}
			if (!TextUtils.isEmpty(condition)) {
				sb.append(" WHERE " + condition);
			}
			sql = sb.toString();
		}
		return sql;
	}

	/**
	 * UPDATE table-name SET ....
	 */
	public static String update(String tableName, List<String> columnNames, String condition) {
		return updateOr("UPDATE", tableName, columnNames, condition);
	}

	public static MStatement updateStatement(SQLiteDatabase db, String tableName, List<String> columnNames, List<String> values, String condition, String conflict) {
		String sql;
		if (TextUtils.isEmpty(conflict)) {
			sql = update(tableName, columnNames, condition);
		} else {
			sql = updateOnConflict(conflict, tableName, columnNames, condition);
		}
		MStatement sqlStatement = MStatement.compileStatement(db, sql, values);
		sqlStatement.setType(MStatement.TYPE_UPDATE);
		return sqlStatement;
	}

	public static MStatement updateStatement(SQLiteDatabase db, String tableName, String column, String value, String condition) {
		// WHERE is always appended here, so condition must be non-empty; the single value binds to
		// placeholder 1.
		String sql = "UPDATE " + tableName + " SET " + column + "=? WHERE " + condition;
		MStatement sqlStatement = MStatement.compileStatement(db, sql);
		sqlStatement.setType(MStatement.TYPE_UPDATE);
		sqlStatement.bindString(1, value);
		return sqlStatement;
	}

	public static String query(String tableName, Set<String> querySet, String condition) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		// A null or empty set selects all columns; otherwise names follow the set's iteration
		// order and the trailing comma is removed.
		if (querySet == null || querySet.size() == 0) {
			sb.append("*");
		} else {
			for (String select : querySet) {
				sb.append(select);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append(" FROM " + tableName);
		if (!TextUtils.isEmpty(condition)) {
			sb.append(" WHERE " + condition);
		}

		return sb.toString();
	}

	/**
	 * Parallel lists in which index i of columnNames pairs with index i of values; a column
	 * repeated in the input is kept twice.
	 */
	public static class UpdateSet {
		public List<String> columnNames;
		public List<String> values;

		public UpdateSet() {
			columnNames = new ArrayList<String>();
			values = new ArrayList<String>();
		}

		public void addSet(String column, String value) {
			columnNames.add(column);
			values.add(value);
		}
	}
}
