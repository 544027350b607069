/*
 * Runs MDownloader against a DataServer, with table t created in d.db before each test.
 * downloadData and downloadDataFromFiles apply either all operations or none. downloadFile reports
 * a start with its tag, per-file progress or failure and a completion, and in mode 0 it carries on
 * past failures. interruptDownload stops a running queue by that tag. Asynchronous actions are
 * started with exec and waited for with DataServer.until; call returns the results gathered for
 * one call.
 */
package com.zalrevio.plugin;

import static com.zalrevio.plugin.DataServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrevio.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MDownloaderTest {
    private Page page;
    private DataServer server;

    @Before
    public void start() throws Exception {
        page = new Page();
        server = new DataServer();
        DataServer.createTable(page, "d.db");
    }

    @After
    public void stop() {
        server.stop();
    }

    private String last(List<Page.Result> results) {
        return results.get(results.size() - 1).payload;
    }

    @Test
    public void downloadDataAppliesTheOperationsAndAServerErrorWritesNothing() throws Exception {
        server.bodies.put("/data.json", DataServer.DATA);
        String id = page.exec("MDownloader", "downloadData", "[\"" + server.url("/data.json") + "\",\"d.db\"]");
        // The completion payload here is exactly [2], with nothing after the code.
        assertEquals("[2]", last(until(page, id, "[2")));
        assertEquals("1=A,2=B", DataServer.rows(page, "d.db"));

        // The insert of id 9 in this body must not be applied, because errCode marks the response
        // as failed.
        server.bodies.put("/err.json", "{\"result\":[{\"operation\":\"insert\",\"table\":\"t\",\"rows\":[{\"id\":\"9\",\"name\":\"x\"}]}],"
                + "\"errCode\":\"401\",\"errMsg\":\"token expired\"}");
        List<Page.Result> err = page.call("MDownloader", "downloadData", "[\"" + server.url("/err.json") + "\",\"d.db\"]");
        assertEquals("[3,{\"code\":\"401\",\"message\":\"token expired\"}]", last(err));
        assertEquals("1=A,2=B", DataServer.rows(page, "d.db"));

        // For a 404 URL, the second result of the call carries the ERROR status.
        Page.Result missing = page.call("MDownloader", "downloadData", "[\"" + server.url("/none") + "\",\"d.db\"]").get(1);
        assertEquals("ERROR", missing.toString().split(" ")[1]);
    }

    @Test
    public void downloadDataFromFilesAppliesAllOrReportsAMissingFile() throws Exception {
        File one = new File(page.app.getFilesDir(), "one.json");
        File two = new File(page.app.getFilesDir(), "two.json");
        Files.write(one.toPath(), DataServer.DATA.getBytes(StandardCharsets.UTF_8));
        Files.write(two.toPath(), "{\"result\":[{\"operation\":\"update\",\"table\":\"t\",\"condition\":\"id = 2\",\"set\":{\"name\":\"Z\"}}]}"
                .getBytes(StandardCharsets.UTF_8));
        // One name is relative to the files directory and the other is an absolute path; the files
        // are applied in order, so two.json's update turns B into Z after one.json has set it,
        // giving 1=A,2=Z.
        String id = page.exec("MDownloader", "downloadDataFromFiles", "[[\"one.json\",\"" + two.getPath() + "\"],\"d.db\"]");
        until(page, id, "[2");
        assertEquals("1=A,2=Z", DataServer.rows(page, "d.db"));

        // A fresh empty table shows that a batch naming a missing file applies nothing, not even
        // the existing one.json.
        new File(page.app.getFilesDir(), "d.db").delete();
        DataServer.createTable(page, "d.db");
        List<Page.Result> err = page.call("MDownloader", "downloadDataFromFiles", "[[\"one.json\",\"gone.json\"],\"d.db\"]");
        assertEquals("[3,{\"code\":0,\"message\":\"file does not exist\"}]", last(err));
        assertEquals("", DataServer.rows(page, "d.db"));
    }

    @Test
    public void downloadFileGoesOnAfterAFailureInMode0() throws Exception {
        server.bodies.put("/a.txt", "A");
        server.bodies.put("/b.txt", "B");
        List<Page.Result> results = page.call("MDownloader", "downloadFile", "[[{\"url\":\"" + server.url("/a.txt") + "\",\"path\":\"f/a.txt\"},"
                + "{\"url\":\"" + server.url("/none") + "\",\"path\":\"f/n.txt\",\"own\":3},"
                + "{\"url\":\"" + server.url("/b.txt") + "\",\"path\":\"f/b.txt\"}],{\"mode\":0}]");
        // The results are the start with its tag, one result per file in whatever order they come,
        // and the completion; two of the middle three are progress code 4 and the other is the 404
        // failure.
        assertEquals(5, results.size());
        assertTrue(results.get(0).payload.startsWith("[1,{\"tag\":"));
        assertEquals("[2]", last(results));
        int progress = 0;
        for (Page.Result r : results.subList(1, 4)) {
            JSONArray payload = new JSONArray(r.payload);
            if (payload.getInt(0) == 4) progress++;
            else assertEquals(404, payload.getJSONObject(2).getInt("code"));
        }
        assertEquals(2, progress);
        assertEquals("A", new String(Files.readAllBytes(new File(page.app.getFilesDir(), "f/a.txt").toPath())));
        assertEquals("B", new String(Files.readAllBytes(new File(page.app.getFilesDir(), "f/b.txt").toPath())));
    }

    @Test
    public void aRefusedUrlFailsAndTheQueueGoesOn() throws Exception {
        server.bodies.put("/c.txt", "C");
        // An address that isn't a URL fails with a payload naming it, and the next file is still
        // fetched.
        List<Page.Result> results = page.call("MDownloader", "downloadFile", "[[{\"url\":\"not a url\",\"path\":\"x\"},"
                + "{\"url\":\"" + server.url("/c.txt") + "\",\"path\":\"c.txt\"}],{\"mode\":0}]");
        assertTrue(results.get(1).payload.startsWith("[3,{\"url\":\"not a url\""));
        assertEquals("[2]", last(results));
        assertTrue(new File(page.app.getFilesDir(), "c.txt").exists());
    }

    @Test
    public void interruptDownloadStopsARunningQueueOnly() throws Exception {
        StringBuilder files = new StringBuilder();
        // Twelve /slow/ files, each answered after 2 seconds, keep the queue running while it is
        // interrupted.
        for (int i = 0; i < 12; i++) {
            files.append(i == 0 ? "" : ",").append("{\"url\":\"").append(server.url("/slow/" + i)).append("\",\"path\":\"s/").append(i).append("\"}");
        }
        String id = page.exec("MDownloader", "downloadFile", "[[" + files + "]]");
        long tag = new JSONArray(until(page, id, "[1").get(0).payload).getJSONObject(1).getLong("tag");

        // Interrupting reports the queue's total of 12 and a current count below 12.
        JSONObject stopped = new JSONObject(page.call("MDownloader", "interruptDownload", "[" + tag + "]").get(0).payload);
        assertEquals(12, stopped.getInt("total"));
        assertTrue(stopped.getInt("current") < 12);
        // The same tag a second time is an error, since the queue is gone, and no further results
        // arrive afterwards.
        Page.Result again = page.call("MDownloader", "interruptDownload", "[" + tag + "]").get(0);
        assertEquals("ERROR", again.toString().split(" ")[1]);
        assertTrue(page.pump(3000).isEmpty());
    }
}
