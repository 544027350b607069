/*
 * Runs MAzureDownloader against a DataServer started before and stopped after each test.
 * downloadData applies the DATA operations to table t and writes nothing when the response carries
 * errCode. A database the page opened through MSQLite stays usable after a download. downloadFile
 * writes every file or, in mode 1, ends with failure code 3 when one file fails.
 */
package com.zalrevio.plugin;

import static com.zalrevio.plugin.DataServer.until;
import static org.junit.Assert.assertEquals;

import com.zalrevio.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAzureDownloaderTest {
    private Page page;
    private DataServer server;

    @Before
    public void start() throws Exception {
        page = new Page();
        server = new DataServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void downloadDataAppliesTheOperationsAndAServerErrorWritesNothing() {
        DataServer.createTable(page, "z.db");
        server.bodies.put("/data.json", DataServer.DATA);
        // If applied, this body's unconditioned delete would empty the table, so unchanged rows
        // show that nothing from an error response is written.
        server.bodies.put("/err.json", "{\"result\":[{\"operation\":\"delete\",\"table\":\"t\"}],\"errCode\":\"500\",\"errMsg\":\"busy\"}");
        // exec returns the callback id; completion here comes as a payload beginning with [2,
        // rather than a bare [2].
        until(page, page.exec("MAzureDownloader", "downloadData", "[\"" + server.url("/data.json") + "\",\"z.db\"]"), "[2,");
        assertEquals("1=A,2=B", DataServer.rows(page, "z.db"));

        List<Page.Result> err = page.call("MAzureDownloader", "downloadData", "[\"" + server.url("/err.json") + "\",\"z.db\"]");
        assertEquals("[3,{\"code\":\"500\",\"message\":\"busy\"}]", err.get(err.size() - 1).payload);
        assertEquals("1=A,2=B", DataServer.rows(page, "z.db"));
    }

    @Test
    public void aDatabaseThePageOpenedStaysOpenAcrossADownload() {
        DataServer.createTable(page, "d.db");
        server.bodies.put("/data.json", DataServer.DATA);
        // The handle is opened before the download; the later query, the third MSQLite call, runs
        // on it and sees the downloaded rows.
        page.call("MSQLite", "open", "[\"d.db\"]");
        until(page, page.exec("MAzureDownloader", "downloadData", "[\"" + server.url("/data.json") + "\",\"d.db\"]"), "[2,");
        assertEquals("MSQLite3 OK {\"rows\":[{\"id\":1,\"name\":\"A\"},{\"id\":2,\"name\":\"B\"}],\"rowsAffected\":0}",
                page.call("MSQLite", "executeSql", "[\"d.db\",\"SELECT * FROM t\",[]]").get(0).toString());
    }

    @Test
    public void downloadFileWritesEachFile() throws Exception {
        server.bodies.put("/a.txt", "A");
        server.bodies.put("/b.txt", "B");
        List<Page.Result> two = page.call("MAzureDownloader", "downloadFile", "[[{\"url\":\"" + server.url("/a.txt") + "\",\"path\":\"az/a.txt\"},"
                + "{\"url\":\"" + server.url("/b.txt") + "\",\"path\":\"az/b.txt\"}]]");
        // Two files give four results, the last being the completion [2].
        assertEquals(4, two.size());
        assertEquals("[2]", two.get(3).payload);
        List<Page.Result> one = page.call("MAzureDownloader", "downloadFile", "[[{\"url\":\"" + server.url("/b.txt") + "\",\"path\":\"az/c.txt\"}]]");
        assertEquals("[2]", one.get(one.size() - 1).payload);
        for (String name : new String[] {"a", "b", "c"}) {
            byte[] bytes = Files.readAllBytes(new File(page.app.getFilesDir(), "az/" + name + ".txt").toPath());
            assertEquals(name.equals("a") ? "A" : "B", new String(bytes));
        }
        // stop mode: a file failing after the others have ended fails the download
        List<Page.Result> stop = page.call("MAzureDownloader", "downloadFile", "[[{\"url\":\"" + server.url("/b.txt") + "\",\"path\":\"az/d.txt\"},"
                + "{\"url\":\"" + server.url("/slow/x") + "\",\"path\":\"az/a.txt/x\"}],{\"mode\":1}]");
        assertEquals("[3,", stop.get(stop.size() - 1).payload.substring(0, 3));
    }
}
