/*
 * Pairs one SQL statement with the JSON array of values for its placeholders; both are fixed at
 * construction.
 */
package com.zalrevio.plugin.sqlite.bean;

import org.json.JSONArray;

/**
 * One statement and the parameters bound to its placeholders.
 */
public class SQLParams {
    private final String sql;
    private final JSONArray params;

    public SQLParams(String sql, JSONArray params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public JSONArray getParams() {
        return params;
    }

    /**
     * Prints both parts, e.g. "sql: select * from t where id=?, params: [3]".
     */
    @Override
    public String toString() {
        return "sql: " + sql + ", params: " + params;
    }
}
