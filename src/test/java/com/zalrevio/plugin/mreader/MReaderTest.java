/*
 * Drives the MReader plugin's openPDF and openEPUB actions through a Page under Robolectric, then
 * checks the intents they start and the results they send back. Setup calls follow() once before
 * any plugin call, and started() later takes the newest intent from the next follow() list. The
 * PDF tests set the install permission and register viewer packages on the Page before calling the
 * plugin, so each call sees that state.
 */
package com.zalrevio.plugin.mreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalrevio.Page;

import org.geometerplus.android.fbreader.FBReader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MReaderTest {
    private Page page;
    private String file;

    @Before
    public void start() {
        page = new Page();
        page.follow();
        // The expected path extra and EPUB data path: the relative "www/index.html" given to the
        // plugin, resolved under the app's files directory.
        file = new File(page.app.getFilesDir(), "www/index.html").getAbsolutePath();
    }

    /** The results of one call that may keep its callback or send nothing. */
    private String results(String action, String path) {
        // The arguments form a JSON array holding the one path, so openPdf sends
        // ["www/index.html"]. pump(300) collects what arrives in that wait, and the list's
        // toString is the bracketed form the tests compare.
        page.exec("MReader", action, "[\"" + path + "\"]");
        return page.pump(300).toString();
    }

    private String openPdf() {
        return results("openPDF", "www/index.html");
    }

    /**
     * get(size - 1) throws on an empty list, so this is only called after a plugin call that is
     * expected to start an activity.
     */
    private Intent started() {
        List<Intent> started = page.follow();
        return started.get(started.size() - 1);
    }

    @Test
    public void openPdfInstallsTheBundledViewerWhenNoneOrAnOlderOne() {
        // Without permission to request package installs, the call answers with this message and
        // nothing is started.
        assertTrue(openPdf().contains("安装应用需要打开未知来源权限"));
        assertTrue(page.follow().isEmpty());

        shadowOf(page.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Runs twice, first with no com.zalrevio.pdf package and then with version 1. Version 1 is
        // below the version 2 that the next test shows opening the viewer, so both rounds must
        // lead to the install intent.
        for (int installed : new int[]{0, 1}) {
            if (installed > 0) page.install("com.zalrevio.pdf", installed, null);
            openPdf();
            Intent install = started();
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK goes out as a content URI from the app's FileProvider, under an external
            // cache path ending in mysoft_pdf.apk, not as a plain file path.
            assertTrue(install.getData().toString().matches(
                    "content://com\\.zalrevio\\.checkqualitygemdalebeta\\.FileProvider/external/.*cache/mysoft_pdf\\.apk"));
        }
    }

    @Test
    public void openPdfStartsTheInstalledViewerAndClosesOnOk() {
        page.install("com.zalrevio.pdf", 2, null);
        // One OK result with the callback kept and payload [1] means the viewer was started. The
        // same callback later carries [2] once the viewer returns RESULT_OK.
        assertEquals("[MReader1 OK keep [1]]", openPdf());
        Intent viewer = started();
        assertEquals("com.zalrevio.openpdf", viewer.getAction());
        assertEquals(file, viewer.getStringExtra("path"));

        assertEquals("[MReader1 OK keep [2]]", page.answer(Activity.RESULT_OK, null).toString());
    }

    @Test
    public void openEpubOpensTheReaderAndMissingFilesAreErrors() {
        assertEquals("[MReader1 OK keep [1]]", results("openEPUB", "www/index.html"));
        Intent reader = started();
        assertEquals(FBReader.class.getName(), reader.getComponent().getClassName());
        assertEquals(file, reader.getData().getPath());

        // A path that is not found under the files directory gives the same first result, code 0
        // with this message, for both actions.
        String missing = "{\"code\":0,\"message\":\"路径不能为空或文件不存在\"}";
        assertEquals(missing, page.call("MReader", "openEPUB", "[\"none.epub\"]").get(0).payload);
        assertEquals(missing, page.call("MReader", "openPDF", "[\"none.pdf\"]").get(0).payload);
    }
}
