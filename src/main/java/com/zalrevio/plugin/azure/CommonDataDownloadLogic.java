/*
 * Parses a streamed JSON response and applies the table operations it lists to one SQLite database
 * inside a single transaction. parseJson opens the database, reads the top-level fields and hands
 * the "result" array to parseResult. Any errCode or errMsg field is stored in an
 * MResponseException that is thrown only after the whole object is read, so the transaction rolls
 * back. parseResult writes insert or replace rows while they stream in, but runs delete and update
 * only after each operation object closes.
 */
package com.zalrevio.plugin.azure;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.utils.DBOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonDataDownloadLogic {
	
	// JSON标签
	static private final String	KEY_RESULT			= "result";
	static private final String	KEY_TABLE			= "table";
	static private final String	KEY_ROWS			= "rows";
	static private final String	KEY_OPERATION		= "operation";
	static private final String	KEY_CONDITION		= "condition";
	static private final String	KEY_SETS			= "set";
	
	// 操作
	static private final String	OP_DELETE			= "delete";
	static private final String	OP_INSERT			= "insert";
	static private final String	OP_UPDATE			= "update";
	static private final String	OP_REPLACE			= "replace_insert";
	
	/**
	 * 获取数据库对象
	 * 
	 * @param appId 数据库标识
	 * @return 数据库对象，打开失败时为null
	 */
	static private SQLiteDatabase getDatabase(String appId) {
		SQLiteDatabase dataBase = null;
		try {
			dataBase = DBOpenHelper.getInstance().open(appId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataBase;
	}
	
	/**
	 * 关闭数据库对象
	 * 
	 * @param appId 数据库标识
	 */
	static private void close(String appId) {
		try {
			DBOpenHelper.getInstance().close(appId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 解析公共数据返回的json并将数据批量存入数据库。
	 * 
	 * @param appId 数据库标识
	 * @param reader 释义json内容的JSONReader
	 * @throws MResponseException
	 */
	static public CommonDataRule parseJson(String appId, JSONReader reader) throws MResponseException {
		
		MResponseException e = new MResponseException();
		boolean isSuccess = true;
		CommonDataRule dataRule = null;
		// Sampled before getDatabase opens the database, so the finally block closes it only when
		// this call opened it.
		boolean opened = DBOpenHelper.getInstance().getDatabase(appId) != null;
		SQLiteDatabase database = getDatabase(appId);
		// A database that cannot be opened yields null with nothing read from the reader.
		if (database == null) {
			return dataRule;
		}
		
		// Every insert, replace, update and delete in the response commits or rolls back together.
		database.beginTransactionNonExclusive();
		try {
			reader.startObject();
			while (reader.hasNext()) {
				String fieldName = reader.readString();
				if ("errCode".equals(fieldName)) {
					isSuccess = false;
					String errCode = reader.readString();
					e.setErrCode(errCode);
				}
				else if ("errMsg".equals(fieldName)) {
					isSuccess = false;
					String errMsg = reader.readString();
					e.setErrMsg(errMsg);
				}
				else if (KEY_RESULT.equals(fieldName)) {
					dataRule = parseResult(reader, database);
				}
			}
			reader.endObject();
			// An error field anywhere in the object, even after "result", discards every change
			// already written, because setTransactionSuccessful is skipped.
			if (!isSuccess) {
				throw e;
			}
			else {
				database.setTransactionSuccessful();
			}
		} finally {
			// Also runs when parsing throws, so endTransaction commits only what was marked
			// successful and rolls back everything else.
			database.endTransaction();
			if (!opened) {
				close(appId);
			}
		}		
		return dataRule;
	}
	
	/**
	 * 解析公共数据返回的json并将数据按表操作要求入库/删除。
	 * 
	 * @param reader 释义json内容的JSONReader
	 * @param database 可读写数据库
	 */
	static private CommonDataRule parseResult(JSONReader reader, SQLiteDatabase database) {
		CommonDataRule dataRule = new CommonDataRule();
		reader.startArray();
		while (reader.hasNext()) {
			// Holds only the fields of the current operation object that have been read so far.
			Map<String, Object> info = new HashMap<String, Object>();
			reader.startObject();
			while (reader.hasNext()) {
				String fieldName = reader.readString();
				if (KEY_ROWS.equals(fieldName)) {
					// Rows are written only if "operation" and "table" came before "rows" in the
					// same object, since info holds only fields already read.
					String operation = (String) info.get(KEY_OPERATION);
					if (OP_INSERT.equals(operation)) {
						parseInsert(reader, (String)info.get(KEY_TABLE), database, dataRule);
					}
					else if (OP_REPLACE.equals(operation)) {
						parseInsert(reader, (String)info.get(KEY_TABLE), database, true, dataRule);
					}
					// The rows array has already been consumed by parseInsert, so the string read
					// below must be skipped.
					continue;
				}
				else if (KEY_SETS.equals(fieldName)) {
					// The "set" value is an object, not a string, so it is parsed separately and
					// kept for parseUpdate.
					MSqlBuilder.UpdateSet updateSet = parseSets(reader);
					info.put(fieldName, updateSet);
					continue;
				}
				
				String fieldValue = reader.readString();
				info.put(fieldName, fieldValue);
			}
			reader.endObject();
			// Delete and update wait until the whole object is read, so their fields may appear in
			// any order.
			String operation = (String)info.get(KEY_OPERATION);
			if (OP_DELETE.equals(operation)) {
				MStatement statement = parseDelete(database, info);
				if (statement != null) {
					statement.executeUpdateDelete();
				}
			}
			else if (OP_UPDATE.equals(operation)) {
				MStatement statement = parseUpdate(database, info);
				if (statement != null) {
					statement.executeUpdateDelete();
				}
			}
		}
		reader.endArray();
		return dataRule;
	}
	
	/**
	 * 解析"set"标签的值。.
	 *
	 * @param reader 释义json内容的JSONReader
	 * @return 解析得到的更新内容对象.
	 */
	static public MSqlBuilder.UpdateSet parseSets(JSONReader reader) {
		// Column names and values are kept in matching order and read as strings, to be bound to
		// the "?" placeholders of the UPDATE.
		MSqlBuilder.UpdateSet sets = new MSqlBuilder.UpdateSet();
		reader.startObject();
		while (reader.hasNext()) {
			String fieldName = reader.readString();
			String fieldValue = reader.readString();
			sets.addSet(fieldName, fieldValue);
		}
		reader.endObject();
		return sets;
	}
	
	/**
	 * 通过表/条件解析出Update语句执行对象.
	 *
	 * @param database 可读写数据库
	 * @param info 存储项的数据源
	 * @return 解析得到的Update语句执行对象.
	 */
	static private MStatement parseUpdate(SQLiteDatabase database, Map<String, Object> info) {
		MStatement statement = null;
		// An empty map gives null, which the caller skips.
		if (info == null || info.isEmpty()) {
			return statement;
		}
		String tableName = (String)info.get(KEY_TABLE);
		String condition = (String)info.get(KEY_CONDITION);
		MSqlBuilder.UpdateSet sets = (MSqlBuilder.UpdateSet)info.get(KEY_SETS);
		// For table "A", set {"x":"1"} and condition "id=2" this builds UPDATE A SET x=? WHERE
		// id=2 and binds "1".
		statement = MSqlBuilder.updateStatement(database, tableName, sets.columnNames, 
				sets.values, condition);
		return statement;
	}
	
	
	/**
	 * 通过表/条件解析出Delete语句执行对象.
	 *
	 * @param database 可读写数据库
	 * @param info 存储项的数据源
	 * @return 解析得到的Delete语句执行对象.
	 */
	static private MStatement parseDelete(SQLiteDatabase database, Map<String, Object> info) {
		String tableName = (String)info.get(KEY_TABLE);
		String condition = (String)info.get(KEY_CONDITION);
		// Without a condition the statement is "DELETE FROM A", which removes every row of the
		// table.
		String deleteSql = MSqlBuilder.delete(tableName, condition);
		MStatement statement = null;
		if (!TextUtils.isEmpty(deleteSql)) {
			statement = MStatement.compileStatement(database, deleteSql);
			statement.setType(MStatement.TYPE_UPDATE);
		}
		return statement;
	}
	
	/**
	 * 批量入库
	 *
	 * @param reader 释义json内容的JSONReader
	 * @param tableName 表格名
	 * @param database 可读写数据库
	 */
	static private void parseInsert(JSONReader reader, String tableName, SQLiteDatabase database, 
			CommonDataRule dataRule) {
		// Plain insert mode; true is passed only for the replace_insert operation.
		parseInsert(reader, tableName, database, false, dataRule);
	}
	
	
	/**
	 * 批量入库
	 *
	 * @param reader 释义json内容的JSONReader
	 * @param tableName 表格名
	 * @param database 可读写数据库
	 * @param isReplace true:replace
	 */
	static private void parseInsert(JSONReader reader, String tableName, SQLiteDatabase database, boolean isReplace, 
			CommonDataRule dataRule) {
		MStatement statement;
		reader.startArray();
		while(reader.hasNext()) {
			reader.startObject();
			// Each row has its own column list, so rows in one array may name different columns,
			// and a statement is compiled per row.
			List<String> columnNames = new ArrayList<String>();
			List<String> values = new ArrayList<String>();
			while (reader.hasNext()) {
				String fieldName = reader.readString();
				String value = reader.readString();
				columnNames.add(fieldName);
				values.add(value);
			}
			reader.endObject();
			
			if (!isReplace) {
				statement = MSqlBuilder.insertStatement(database, tableName, columnNames, values);
				statement.executeInsert();
				// Each compiled statement is closed straight after its row runs.
				statement.getSqlStatement().close();
			}
			else {
				statement = MSqlBuilder.replaceStatement(database, tableName, columnNames, values);
				statement.execute();
				statement.getSqlStatement().close();
			}
		}
		reader.endArray();
	}
}
