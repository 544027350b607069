package com.zalrevio.plugin.azure;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MSqlBuilder {
	
	public static class UpdateSet {
		public List<String> columnNames = new ArrayList<String>();
		public List<String> values = new ArrayList<String>();
		public void addSet(String columnName, String value) {
			columnNames.add(columnName);
			values.add(value);
		}
	}
	
	/**
	 * Eg:CREATE TABLE Student(_id,name,name)
	 *
	 * @param tableName 表示待新建的表格
	 * @param columns 表示待新建的表格所需的列
	 * @return sql语句
	 */
	public static String createTable(String tableName, String...columns) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(tableName);
		sb.append("(");
		
		for(String column: columns) {
			sb.append(column);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(");");
		return sb.toString();
	}
	
	/**
	 * 构建replace语句
	 * 
	 * 输出eg：REPLACE INTO Student (key_a,key_b) VALUES (?,?)
	 * 
	 * @param tableName 表格名
	 * @param columnNames 列
	 * @return sql语句，无列时为null
	 */
	public static String replace(String tableName, List<String> columnNames) {
		return replaceOrInsert("REPLACE", tableName, columnNames);
	}
	
	/**
	 * 构建Insert语句
	 * 
	 * 输出eg：INSERT INTO Student (key_a,key_b) VALUES (?,?)
	 * 
	 * @param tableName 表格名
	 * @param columnNames 列
	 * @return sql语句，无列时为null
	 */
	public static String insert(String tableName, List<String> columnNames) {
		return replaceOrInsert("INSERT", tableName, columnNames);
	}
	
	
	/**
	 * 构建Insert/REPLACE语句
	 * 
	 * @param head 头部
	 * @param tableName 表格名
	 * @param columnNames 列
	 * @return sql语句，无列时为null
	 */
	private static String replaceOrInsert(String head, String tableName, List<String> columnNames) {
		String replaceSql = null;
		if (columnNames == null || columnNames.size() == 0) {
			return replaceSql;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(head + " INTO " + tableName + " (");
		int len = columnNames.size();
		for(int index = 0; index < len; index++) {
			String columnName = columnNames.get(index);
			sb.append(columnName);
			if (index < len - 1) {
				sb.append(",");
			}
		}
		sb.append(") VALUES (");
		
		for(int index = 0; index < len; index++) {
			sb.append("?");
			if (index < len - 1) {
				sb.append(",");
			}
		}
		sb.append(")");
		
		replaceSql = sb.toString();
		return replaceSql;
		
	}
	
	/**
	 * 包装为存储对象的形式
	 * 
	 * @see insert(String tableName, List<String> columnNames)
	 *
	 * @param database 可读写数据库
	 * @param tableName 表格名
	 * @param columnNames 列
	 * @param bindingArgs 绑定值
	 * @return MStatement
	 */
	public static MStatement insertStatement(SQLiteDatabase database, String tableName, List<String> columnNames, List<String> bindingArgs) {
		String statementString = insert(tableName, columnNames);
		MStatement statement = MStatement.compileStatement(database, statementString, bindingArgs);
		statement.setType(MStatement.TYPE_INSERT);
		return statement;
	}
	
	/**
	 * 包装为存储对象的形式
	 * 
	 * @see replace(String tableName, List<String> columnNames)
	 *
	 * @param database 可读写数据库
	 * @param tableName 表格名
	 * @param columnNames 列
	 * @param bindingArgs 绑定值
	 * @return MStatement
	 */
	public static MStatement replaceStatement(SQLiteDatabase database, String tableName, List<String> columnNames, List<String> bindingArgs) {
		String statementString = replace(tableName, columnNames);
		MStatement statement = MStatement.compileStatement(database, statementString, bindingArgs);
		statement.setType(MStatement.TYPE_GENERAL);
		return statement;
	}
	
	/**
	 * 构建delete语句。同delete(tableName, null);
	 * 
	 * @see delete(String tableName, String condition)
	 * @param tableName 表格名
	 * @return String
	 */
	public static String delete(String tableName) {
		return delete(tableName, null);
	}
	
	/**
	 * 构建delete语句。
	 * 
	 * @param tableName 表格名
	 * @param condition 条件。为null时无条件
	 * @return String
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
	 * 构建Update语句。eg：UPDATE StyMer SET col_age=?,col_time=? WHERE col_id='+0',
	 * 
	 * @param tableName 表格名
	 * @param columnNames 列
	 * @param condition 条件
	 * @return String
	 */
	public static String update(String tableName, List<String> columnNames, String condition) {
		String sql = null;
		if (columnNames == null || columnNames.size() == 0) {
			return sql;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE " + tableName + " SET ");
		int len = columnNames.size();
		for (int i = 0; i < len; i++) {
			String columnName = columnNames.get(i);
			sb.append(columnName + "=?");
			if (i < len - 1) {
				sb.append(",");
			}
		}
		
		if (!TextUtils.isEmpty(condition)) {
			sb.append(" WHERE " + condition);
		}
		sql = sb.toString();
		return sql;
	}
	
	/**
	 * 包装为存储对象的形式
	 * 
	 * @see update(String tableName, List<String> columnNames, String condition)
	 *
	 * @param database 可读写数据库
	 * @param tableName 表格名
	 * @param columnNames 列
	 * @param values 绑定值
	 * @param condition 条件
	 * @return MStatement
	 */
	public static MStatement updateStatement(SQLiteDatabase database, String tableName, List<String> columnNames, 
			List<String> values, String condition) {
		String sql = update(tableName, columnNames, condition);
		MStatement statement = MStatement.compileStatement(database, sql, values);
		statement.setType(MStatement.TYPE_UPDATE);
		return statement;
	}
	
	/**
	 * 包装为存储对象的形式。用于对单一字段的更新
	 * 
	 * @see update(String tableName, List<String> columnNames, String condition)
	 *
	 * @param database 可读写数据库
	 * @param tableName 表格名
	 * @param columnName 列名
	 * @param value 绑定值
	 * @param condition 条件
	 * @return MStatement
	 */
	public static MStatement updateStatement(SQLiteDatabase database, String tableName, String columnName, 
			String value, String condition) {
	   String sql = "UPDATE " + tableName + " SET " + columnName + "=? WHERE " + condition;
	   MStatement statement = MStatement.compileStatement(database, sql);
	   statement.setType(MStatement.TYPE_UPDATE);
	   statement.bindString(1, value);
	   return statement;
	}
	
	/**
	 * 构建单表查找语句。
	 * 
	 * @param tableName 表格名
	 * @param columns 列，为空时查询全部列
	 * @param condition 限制条件
	 * @return String
	 */
	public static String query(String tableName, Set<String> columns, String condition) {
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		if (columns != null && columns.size() != 0) {
			for (String col : columns) {
				sb.append(col);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		} else {
			sb.append("*");
		}
		sb.append(" FROM " + tableName);
		if (!TextUtils.isEmpty(condition)) {
			sb.append(" WHERE " + condition);
		}
		
		return sb.toString();
	}
}
