/*
 * Applies a server JSON response to a SQLite database. Each response object is scanned for
 * errCode, errMsg and result keys, and each entry of the result array becomes an insert, replace,
 * update or delete statement that is executed at once. All statements for one call run inside a
 * single non-exclusive transaction. That transaction is committed only when no error key was seen;
 * otherwise the collected MResponseException is thrown and the transaction rolls back. SQL text
 * comes from MSqlBuilder and is compiled and bound through MStatement.
 */
package com.zalrevio.plugin.downloader;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.L;

import io.liteglue.DbTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * 通用下载逻辑类
 */
public class CommonDataDownloadLogic {
	// 解析字段名
	private static final String KEY_TABLE = "table";// 表名
	/**
	 * Conflict keyword placed after OR, as in INSERT OR <value> or UPDATE OR <value>; when it is
	 * absent the plain statement form is used.
	 */
	private static final String KEY_CONFLICT = "onconflict";// REPLACE, ROLLBACK, ABORT, FAIL, IGNORE
	private static final String KEY_SETS = "set";// 字段名，值的组合对象
	/**
	 * Array of row objects, consumed as soon as it is met, so operation, table and onconflict must
	 * come earlier in the same object to be seen.
	 */
	private static final String KEY_ROWS = "rows";// 行
	/**
	 * Raw SQL appended after WHERE for update and delete; it is not bound as a parameter.
	 */
	private static final String KEY_CONDITION = "condition";// 条件
	private static final String KEY_OPERATION = "operation";
	private static final String KEY_RESULT = "result";

	private static final String OP_DELETE = "delete";
	/**
	 * Rows of this operation become REPLACE INTO statements, and any onconflict value is ignored.
	 */
	private static final String OP_REPLACE = "replace_insert";
	private static final String OP_UPDATE = "update";
	private static final String OP_INSERT = "insert";

	/**
	 * 解析并执行
	 *
	 * @param dbPath
	 *            数据库的路径
	 * @param reader
	 *            json内容
	 * @return 返回要通知的数据 没有时返回null
	 * @throws MResponseException
	 *             错误对象
	 */
	public static CommonDataRule parseJson(String dbPath, JSONReader reader) throws MResponseException {
		// Error fields are collected while reading and thrown only after the whole object is
		// consumed, so a result array in the same response is still executed before the rollback
		// undoes it.
		MResponseException ex = new MResponseException();
		SQLiteDatabase db = DbTools.getDatabase(dbPath);
		CommonDataRule commonDataRule = null;
		db.beginTransactionNonExclusive();
		boolean isSuc = true;
		try {
			reader.startObject();
			while (reader.hasNext()) {
				String key = reader.readString();
				if ("errCode".equalsIgnoreCase(key)) {
					isSuc = false;
					String errorCode = reader.readString();
					ex.setErrCode(errorCode);
				} else if ("errMsg".equalsIgnoreCase(key)) {
					isSuc = false;
					String errorMsg = reader.readString();
					ex.setErrMsg(errorMsg);
				} else if (KEY_RESULT.equals(key)) {
					commonDataRule = parseResult(reader, db);
				}
			}

			reader.endObject();

			// Throwing here skips setTransactionSuccessful, so endTransaction in finally rolls
			// back every statement that parseResult ran.
			if (!isSuc) {
				throw ex;
			}

			db.setTransactionSuccessful();
		} finally {
			// Runs on success and on failure alike; the database handle is closed only after the
			// transaction has ended.
			db.endTransaction();
			DbTools.close(db);
		}
		// Null when the response had no result key.
		return commonDataRule;
	}

	public static CommonDataRule parseMultipleJson(String dbPath, List<JSONReader> readers) throws MResponseException {
		MResponseException ex = new MResponseException();
		SQLiteDatabase db = DbTools.getDatabase(dbPath);
		// 正式的解析和执行
		CommonDataRule commonDataRule = null;
		// One transaction spans all readers, so an error in the third reader also undoes rows
		// written by the first two.
		db.beginTransactionNonExclusive();
		try {
			// 开始解析和执行
			for (int i = 0; i < readers.size(); i++) {
				JSONReader reader = readers.get(i);
				boolean isSuc = true;
				reader.startObject();
				while (reader.hasNext()) {
					String key = reader.readString();
					if ("errCode".equalsIgnoreCase(key)) {
						isSuc = false;
						String errorCode = reader.readString();
						ex.setErrCode(errorCode);
					} else if ("errMsg".equalsIgnoreCase(key)) {
						isSuc = false;
						String errorMsg = reader.readString();
						ex.setErrMsg(errorMsg);
					} else if (KEY_RESULT.equals(key)) {
						// Each reader's result overwrites the previous one, so the last reader
						// with a result decides the return value; an empty list commits nothing
						// and returns null.
						commonDataRule = parseResult(reader, db);
					}
				}
				reader.endObject();

				if (!isSuc) {
					throw ex;
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DbTools.close(db);
		}

		return commonDataRule;
	}

	/**
	 * {"operation": "insert", "table": "TestTable", "onconflict": "REPLACE", "rows": [ {"column1": "value1"}, {"column1": "value1"}]},
	 * {"operation": "update", "table": "TestTable", "condition": "id = 1", "set": {"column1": "value01", "column2":"value02"}},
	 * {"operation": "delete", "table": "TestTable", "condition": "id in (3, 4)"}
	 */
	private static CommonDataRule parseResult(JSONReader reader, SQLiteDatabase db) {
		CommonDataRule rule = new CommonDataRule();
		long startTime = System.currentTimeMillis();
		L.d("parseResult", startTime + "ms");

		reader.startArray();
		while (reader.hasNext()) {
			// Fresh map per operation object, holding plain string fields and, under set, the
			// UpdateSet built by parseSets.
			Map<String, Object> datas = new HashMap<String, Object>();
			reader.startObject();
			while (reader.hasNext()) {
				String key = reader.readString();

				if (KEY_ROWS.equals(key)) {
					// 解析新增
					String operation = (String) datas.get(KEY_OPERATION);
					if (OP_INSERT.equals(operation)) {
						String onconflict = (String) datas.get(KEY_CONFLICT);
						parseInsert(reader, (String) datas.get(KEY_TABLE), db, rule, onconflict);
					} else if (OP_REPLACE.equals(operation)) {
						parseInsert(reader, (String) datas.get(KEY_TABLE), db, true, rule);
					}
				} else if (KEY_SETS.equals(key)) {
					// 解析set
					MSqlBuilder.UpdateSet set = parseSets(reader);
					datas.put(key, set);
				} else {
					String value = reader.readString();
					datas.put(key, value);
				}
			}
			// Delete and update run only after their object is closed, so their keys may appear in
			// any order, unlike rows.
			reader.endObject();

			// 解析删除
			String operation = (String) datas.get(KEY_OPERATION);
			if (OP_DELETE.equals(operation)) {
				MStatement sqlStatement = parseDelete(db, datas);
				if (sqlStatement != null) {
					sqlStatement.executeUpdateDelete();
				}
			} else if (OP_UPDATE.equals(operation)) {
				// 解析修改
				MStatement sqlStatement = parseUpdate(db, datas);
				if (sqlStatement != null) {
					sqlStatement.executeUpdateDelete();
				}
			}
		}
		reader.endArray();

		long endTime = System.currentTimeMillis();
		L.d("parseResult", (endTime - startTime) + "ms");

		return rule;
	}

	/**
	 * Reads a flat object of column/value pairs in document order, every value as a string; for
	 * example {"a":"1","b":"2"} gives columns [a,b] and values [1,2].
	 */
	public static MSqlBuilder.UpdateSet parseSets(JSONReader reader) {
		MSqlBuilder.UpdateSet set = new MSqlBuilder.UpdateSet();
		reader.startObject();
		while (reader.hasNext()) {
			String columnName = reader.readString();
			String columnValue = reader.readString();
			set.addSet(columnName, columnValue);
		}
		reader.endObject();
		return set;
	}

	private static MStatement parseUpdate(SQLiteDatabase db, Map<String, Object> datas) {
		MStatement sqlStatement = null;
		if (datas != null && !datas.isEmpty()) {
			String table = (String) datas.get(KEY_TABLE);
			String condition = (String) datas.get(KEY_CONDITION);// 将条件里面写在update里面，更新的条件
			String onconflict = (String) datas.get(KEY_CONFLICT);

			MSqlBuilder.UpdateSet set = (MSqlBuilder.UpdateSet) datas.get(KEY_SETS);
			sqlStatement = MSqlBuilder.updateStatement(db, table, set.columnNames, set.values, condition, onconflict);
		}
		return sqlStatement;
	}

	private static MStatement parseDelete(SQLiteDatabase db, Map<String, Object> datas) {
		MStatement sqlStatement = null;
		String table = (String) datas.get(KEY_TABLE);
		String condition = (String) datas.get(KEY_CONDITION);
		String sql = MSqlBuilder.delete(table, condition);
		if (!TextUtils.isEmpty(sql)) {
			sqlStatement = MStatement.compileStatement(db, sql);
			sqlStatement.setType(MStatement.TYPE_UPDATE);
		}
		return sqlStatement;
	}

	private static void parseInsert(JSONReader reader, String table, SQLiteDatabase db, CommonDataRule rule) {
		parseInsert(reader, table, db, false, rule);
	}

	private static void parseInsert(JSONReader reader, String table, SQLiteDatabase db, CommonDataRule rule, String onConflict) {
		parseInsert(reader, table, db, false, rule, onConflict);
	}

	private static void parseInsert(JSONReader reader, String table, SQLiteDatabase db, boolean isReplace, CommonDataRule rule) {
		parseInsert(reader, table, db, isReplace, rule, null);
	}

	/**
	 * Each row object becomes its own compiled statement, so rows may carry different column sets.
	 * Example: table T, onConflict REPLACE and row {"id":"1","name":"x"} give INSERT OR REPLACE
	 * INTO T (id,name) VALUES (?,?) bound with "1" and "x".
	 */
	private static void parseInsert(JSONReader reader, String table, SQLiteDatabase db, boolean isReplace, CommonDataRule rule, String onConflict) {
		List<String> columnNames;
		List<String> values;

		// rows
		reader.startArray();
		while (reader.hasNext()) {
			reader.startObject();
			columnNames = new ArrayList<String>();
			values = new ArrayList<String>();
			while (reader.hasNext()) {
				// 字段名
				String columnName = reader.readString();
				// 值
				String columnValue = reader.readString();

				columnNames.add(columnName);
				values.add(columnValue);
			}
			reader.endObject();
			// When isReplace is true, onConflict plays no part; the REPLACE statement is run with
			// execute rather than executeInsert.
			if (!isReplace) {
				MStatement sqlStatement = MSqlBuilder.insertStatement(db, table, columnNames, values, onConflict);
				sqlStatement.executeInsert();// 执行
				// The underlying statement is closed right after its row, so one compiled
				// statement is open at a time however long the rows array is.
				sqlStatement.getSqlStatement().close();
			} else {
				// replace
				MStatement sqlStatement = MSqlBuilder.replaceStatement(db, table, columnNames, values);
				sqlStatement.execute();// 执行
				sqlStatement.getSqlStatement().close();
			}

		}
		reader.endArray();
	}
}
