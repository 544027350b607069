/*
 * Calls the MAds plugin through Page. savePath stores an ad page path and its options in
 * preferences, and openAdPage starts AdsActivity with that file in its ads_web WebView. A relaunch
 * after savePath shows the stored ad first; the normal start and its permission request go on once
 * the ad is closed. Absolute paths and missing files are refused, while an empty path clears the
 * stored one.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zalrevio.Page;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.plugin.view.AdsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MAdsTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
        page.follow();
    }

    private Page.Result last(String action, String args) {
        List<Page.Result> results = page.call("MAds", action, args);
        return results.get(results.size() - 1);
    }

    @Test
    public void savePathThenOpenAdPageShowsTheFile() {
        // Result strings read as callback id, status name and payload; the id counts up per call,
        // MAds1 then MAds2.
        assertEquals("MAds1 OK \"OK\"", last("savePath", "[\"www/index.html\",{\"time\":3}]").toString());
        assertEquals("www/index.html", PrefsUtils.getString(page.app, "ads_path"));
        assertEquals("{\"time\":3}", PrefsUtils.getString(page.app, MAds.PREFS_KEY_ADS_OPT));

        assertEquals("MAds2 OK \"OK\"", last("openAdPage", "[\"www/index.html\"]").toString());
        List<Intent> started = page.follow();
        assertEquals(AdsActivity.class.getName(), started.get(0).getComponent().getClassName());
        // Opened from the page, AdsActivity gets launch model 2, whereas a stored ad shown at
        // start gets 1.
        assertEquals(2, started.get(0).getIntExtra("launchModel", 0));
        String file = new File(page.app.getFilesDir(), "www/index.html").getAbsolutePath();
        WebView web = (WebView) page.current.findViewById(page.app.getResources()
                .getIdentifier("ads_web", "id", page.app.getPackageName()));
        // The stored relative path is resolved against the app's files directory.
        assertEquals("file://" + file, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theNextStartShowsTheStoredAdAndGoesOnOnceItCloses() {
        last("savePath", "[\"www/index.html\",{\"time\":3}]");
        Page next = page.relaunch();
        Intent ad = next.current.getIntent();
        assertEquals(1 + " {\"time\":3}", ad.getIntExtra("launchModel", 0) + " " + ad.getStringExtra(MAds.PREFS_KEY_ADS_OPT));
        // No permission is asked for while the ad is showing.
        assertNull(shadowOf(next.activity).getLastRequestedPermission());
        next.click("ads_close");
        next.follow();
        // DaemonActivity reads the permissions to ask for off the main thread
        for (int i = 0; i < 500 && shadowOf(next.activity).getLastRequestedPermission() == null; i++) next.pump(20);
        assertSame(next.activity, next.current);
        assertNotNull(shadowOf(next.activity).getLastRequestedPermission()); // the start goes on
    }

    @Test
    public void illegalOrMissingPathsAreRefusedAndEmptyClears() {
        // Without an options object, savePath stores {}.
        last("savePath", "[\"www/index.html\"]");
        assertEquals("{}", PrefsUtils.getString(page.app, MAds.PREFS_KEY_ADS_OPT));
        String file = new File(page.app.getFilesDir(), "www/index.html").getAbsolutePath();
        String illegal = "{\"code\":0,\"message\":\"路径不合法\"}";
        // An absolute path is refused even though that file exists, and a missing file is refused
        // too; either way the earlier path is kept.
        assertEquals(illegal, last("savePath", "[\"" + file + "\"]").payload);
        assertEquals(illegal, last("savePath", "[\"www/none.html\"]").payload);
        assertEquals("www/index.html", PrefsUtils.getString(page.app, "ads_path"));

        // An empty path is accepted with status 1 and clears the stored path.
        assertEquals(1, last("savePath", "[\"\"]").status);
        assertEquals("", PrefsUtils.getString(page.app, "ads_path"));
        assertEquals("{\"code\":0,\"message\":\"path为空或不存在\"}", last("openAdPage", "[\"www/none.html\"]").payload);
    }
}
