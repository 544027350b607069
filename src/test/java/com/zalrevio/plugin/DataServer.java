/*
 * Serves canned bodies over HTTP on a loopback port picked by the system, for the downloader
 * tests. It also adds helpers that create and dump table t in a database file under the app's
 * files directory, and that pump a Page until a callback result arrives. Tests put path-to-body
 * entries into bodies, build request URLs with url and call stop when done.
 */
package com.zalrevio.plugin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;
import com.zalrevio.Page;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** The data server: an HTTP server on 127.0.0.1 answering the bodies put in it, 404 otherwise; /slow/ answers after 2 s. */
class DataServer {
    /** One of each operation on table t (id, name): rows 1=A and 2=B remain. */
    static final String DATA = "{\"result\":["
            + "{\"operation\":\"insert\",\"table\":\"t\",\"rows\":[{\"id\":\"1\",\"name\":\"a\"},{\"id\":\"2\",\"name\":\"b\"},{\"id\":\"3\",\"name\":\"c\"}]},"
            + "{\"operation\":\"replace_insert\",\"table\":\"t\",\"rows\":[{\"id\":\"2\",\"name\":\"B\"}]},"
            + "{\"operation\":\"update\",\"table\":\"t\",\"condition\":\"id = 1\",\"set\":{\"name\":\"A\"}},"
            + "{\"operation\":\"delete\",\"table\":\"t\",\"condition\":\"id = 3\"}]}";

    /**
     * Keyed by request path; a concurrent map is used because handlers read it on server threads
     * while the test thread writes it.
     */
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    DataServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs exchanges on separate threads as needed, so several /slow/ requests
        // wait their 2 seconds side by side instead of one after another.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow/")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
            }
            String body = path.startsWith("/slow/") ? "slow" : bodies.get(path);
            byte[] bytes = (body == null ? "missing" : body).getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, so non-ASCII bodies are framed correctly;
            // an unknown path gets 404 with the body missing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    /** Creates table t (id, name) in the app's database file name. */
    static void createTable(Page page, String name) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(page.app.getFilesDir(), name), null);
        db.execSQL("CREATE TABLE t (id INTEGER PRIMARY KEY, name TEXT)");
        db.close();
    }

    /** The rows of table t as "id=name,..." in id order. */
    static String rows(Page page, String name) {
        // Flag 0 opens read-write without creating, so the file must already exist, as createTable
        // makes it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(page.app.getFilesDir(), name).getPath(), null, 0);
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT id, name FROM t ORDER BY id", null)) {
            while (c.moveToNext()) sb.append(sb.length() == 0 ? "" : ",").append(c.getInt(0)).append('=').append(c.getString(1));
        }
        db.close();
        return sb.toString();
    }

    /** Pumps the page until the callback gets a payload starting with prefix; all results so far. */
    static List<Page.Result> until(Page page, String callbackId, String prefix) {
        List<Page.Result> results = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            results.addAll(page.pump(20));
            // All results gathered so far are rescanned each round, and the returned list holds
            // results of other callbacks too.
            for (Page.Result r : results) {
                if (r.callbackId.equals(callbackId) && r.payload.startsWith(prefix)) return results;
            }
        }
        throw new AssertionError("no " + prefix + " in " + results);
    }
}
