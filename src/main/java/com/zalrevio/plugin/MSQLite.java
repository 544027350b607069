/*
 * Cordova plugin that opens, closes, deletes and queries SQLite databases, which DBOpenHelper
 * keeps under their file paths. open, close and delete run directly in onExecute. executeSql
 * instead hands a Runner to one of two executors, which are created in initialize and shut down in
 * onDestroy. Select statements go to a pool with one thread per available processor. All other
 * statements share a single thread, so they run one at a time in the order they were submitted.
 */
package com.zalrevio.plugin;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackContextWrapper;
import com.zalrevio.core.utils.DBOpenHelper;
import com.zalrevio.plugin.sqlite.DBExecuteHelper;
import com.zalrevio.plugin.sqlite.bean.QueryType;
import com.zalrevio.plugin.sqlite.bean.SQLParams;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * sqlite Plugin
 */
public class MSQLite extends BaseCordovaPlugin {
    /**
     * Runs non-select statements one after another. A select submitted later may still finish
     * before them, since it runs on the other executor.
     */
    private ExecutorService serialExecutor;
    private ExecutorService parallelExecutor;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        serialExecutor = Executors.newSingleThreadExecutor();
        parallelExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued statements finish but accepts no new ones.
        serialExecutor.shutdown();
        parallelExecutor.shutdown();
    }

    @Override
    protected boolean onExecute(String actionStr, JSONArray params, CallbackContextWrapper cbc) throws JSONException {
        Action action;
        try {
            action = Action.valueOf(actionStr);
        } catch (IllegalArgumentException e) {
            return false;
        }

        switch (action) {
            case open:
                try {
                    String filePath = params.getString(0);
                    // Closing first makes open act as a reopen when the path is already open.
                    DBOpenHelper.getInstance().close(filePath);
                    DBOpenHelper.getInstance().open(filePath);
                    cbc.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    cbc.error(e.getMessage());
                }
                break;
            case close:
                try {
                    String filePath = params.getString(0);
                    DBOpenHelper.getInstance().close(filePath);
                    cbc.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    cbc.error(e.getMessage());
                }
                break;
            case delete:
                try {
                    String filePath = params.getString(0);
                    // The database is closed before its file is deleted.
                    DBOpenHelper.getInstance().close(filePath);
                    DBOpenHelper.getInstance().delete(filePath);
                    cbc.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    cbc.error(e.getMessage());
                }
                break;
            case executeSql:
                // Path and sql are required, and a missing one makes getString throw JSONException
                // out of onExecute. The third argument is optional and is null when absent.
                String path = params.getString(0);
                String sql = params.getString(1);
                JSONArray arg = params.optJSONArray(2);

                SQLiteDatabase database = DBOpenHelper.getInstance().getDatabase(path);
                // Each failure is reported through the callback and nothing is queued. executeSql
                // does not open a database itself, so open must be called first.
                if (database == null) {
                    cbc.error("INTERNAL PLUGIN ERROR: database not open");
                } else if (TextUtils.isEmpty(sql)) {
                    cbc.error("sql must not be empty");
                } else {
                    // 查询语句并行执行, 其余语句串行执行
                    Runner runner = new Runner(database, new SQLParams(sql, arg), cbc);
                    if (QueryType.getType(sql) == QueryType.select) {
                        parallelExecutor.submit(runner);
                    } else {
                        serialExecutor.submit(runner);
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    public enum Action {
        open, close, delete, executeSql
    }

    /**
     * Carries one statement to a worker thread; DBExecuteHelper answers through cbc from that
     * thread.
     */
    private class Runner implements Runnable {
        private SQLiteDatabase database;
        private SQLParams sqlParams;
        private CallbackContextWrapper cbc;

        Runner(SQLiteDatabase database, SQLParams sqlParams, CallbackContextWrapper cbc) {
            this.database = database;
            this.sqlParams = sqlParams;
            this.cbc = cbc;
        }

        @Override
        public void run() {
            DBExecuteHelper.executeSql(database, sqlParams, cbc);
        }
    }
}
