/*
 * Collects MStatement objects in one growing list that callers can append to singly or in bulk and
 * read back through getStatements.
 */
package com.zalrevio.plugin.azure;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用数据库下载Rule
 */
public class CommonDataRule {

	// 最后一个执行的SQL Statement
	private List<MStatement> lastExecStatements = new ArrayList<MStatement>();

	public void addStatements(List<MStatement> statements) {
		lastExecStatements.addAll(statements);
	}

	public void addStatement(MStatement statement) {
		lastExecStatements.add(statement);
	}

	public List<MStatement> getStatements() {
		// Returns the internal list itself, so changes made by the caller show up here.
		return lastExecStatements;
	}

	@Override
	public String toString() {
		return "CommonDataRule [lastExecStatements=" + lastExecStatements + "]";
	}

}
