/*
 * Drives the MSQLite plugin through the test Page, where each call returns every result it
 * produced and last keeps only the final one. The first test walks one database through its whole
 * life: open, create, insert, select, update, close and delete. The second checks which statements
 * and actions come back as errors. Status numbers compare against Cordova's PluginResult.Status
 * ordinals: 1 is OK and 9 is ERROR.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrevio.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSQLiteTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
    }

    private Page.Result last(String action, String args) {
        List<Page.Result> results = page.call("MSQLite", action, args);
        return results.get(results.size() - 1);
    }

    @Test
    public void openWriteReadCloseDelete() throws Exception {
        // A Result prints as callback id, status name and payload, separated by spaces, so the
        // second token is the status name.
        assertEquals("OK", last("open", "[\"db/a.db\"]").toString().split(" ")[1]);
        last("executeSql", "[\"db/a.db\",\"CREATE TABLE t (i INTEGER, r REAL, n TEXT, s TEXT)\",[]]");
        Page.Result insert = last("executeSql",
                "[\"db/a.db\",\"INSERT INTO t VALUES (?,?,?,?)\",[7,2.5,null,\"质检\\\\u4e2d\"]]");
        // The first row inserted into the new table gets id 1.
        assertEquals(1, new JSONObject(insert.payload).getInt("insertId"));

        Page.Result select = last("executeSql", "[\"db/a.db\",\"SELECT * FROM t WHERE i = ?\",[7]]");
        assertEquals(1, select.status);
        JSONObject row = new JSONObject(select.payload).getJSONArray("rows").getJSONObject(0);
        assertEquals(7, row.getLong("i"));
        assertEquals(2.5, row.getDouble("r"), 0);
        assertTrue(row.isNull("n"));
        assertEquals("质检中", row.getString("s"));

        // The table holds one row, so the UPDATE without WHERE reports exactly 1 affected row.
        Page.Result update = last("executeSql", "[\"db/a.db\",\"UPDATE t SET r = ?\",[1.5]]");
        assertEquals(1, new JSONObject(update.payload).getInt("rowsAffected"));

        // The database name is a path relative to the app's files directory.
        File file = new File(page.app.getFilesDir(), "db/a.db");
        assertEquals(1, last("close", "[\"db/a.db\"]").status);
        // Closing leaves the file on disk; only delete removes it.
        assertTrue(file.exists());
        assertEquals(1, last("delete", "[\"db/a.db\"]").status);
        assertFalse(file.exists());
    }

    @Test
    public void refusedStatementsComeBackAsErrors() throws Exception {
        // A name that was never opened fails with ERROR before any SQL runs.
        Page.Result notOpen = last("executeSql", "[\"never.db\",\"SELECT 1\",[]]");
        assertEquals(9, notOpen.status);
        assertEquals("INTERNAL PLUGIN ERROR: database not open", new JSONObject(notOpen.payload).getString("message"));

        last("open", "[\"b.db\"]");
        Page.Result empty = last("executeSql", "[\"b.db\",\"\",[]]");
        assertEquals("sql must not be empty", new JSONObject(empty.payload).getString("message"));

        // A leading space and semicolon still don't hide the refused 'begin'.
        Page.Result begin = last("executeSql", "[\"b.db\",\" ;begin transaction\",[]]");
        assertEquals(9, begin.status);
        assertEquals("no support 'begin'", new JSONObject(begin.payload).getString("message"));

        Page.Result bad = last("executeSql", "[\"b.db\",\"INSERT INTO missing VALUES (1)\",[]]");
        // A failing statement comes back as a payload with a code field, here 0.
        assertEquals(0, new JSONObject(bad.payload).getInt("code"));

        Page.Result unknown = last("vacuum", "[\"b.db\"]");
        // An action the plugin doesn't know gets the INVALID_ACTION status.
        assertEquals("INVALID_ACTION", unknown.toString().split(" ")[1]);
    }
}
