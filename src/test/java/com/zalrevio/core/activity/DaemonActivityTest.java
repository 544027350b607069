/*
 * Launches the app's launcher activity through Page and checks its start-up. The bundled page
 * archive is unpacked into the www directory and loaded in the WebView. The stored web version and
 * the presence of index.html decide whether a later start unpacks again. An archive that cannot be
 * opened leads to the asset URL, and a launch notification is saved to preferences. Files and
 * preferences written by one Page stay visible to the next Page created in the same test, which
 * the unpack checks rely on.
 */
package com.zalrevio.core.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zalrevio.Page;
import com.zalrevio.core.util.PrefsUtils;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DaemonActivityTest {

    @Test
    public void startUnpacksThePageLoadsItAndAsksForPermissionsAfterInit() throws Exception {
        Page page = new Page();
        File index = new File(FileManager.getWwwDir(page.app), "index.html");
        assertTrue(index.exists());
        assertTrue(new File(FileManager.getWwwDir(page.app), "cordova.js").exists());
        assertEquals("file://" + index.getPath(), shadowOf((WebView) page.webView.getView()).getLastLoadedUrl());
        assertEquals("1.0.7", PrefsHelper.getPrefs(AppPrefs.class).getLocalWebVersion());

        ShadowActivity.PermissionsRequest request = null;
        // The permission request comes after initialisation, not during launch, so the test pumps
        // up to 100 times before reading it.
        for (int i = 0; i < 100 && request == null; i++) {
            page.pump(20);
            request = shadowOf(page.activity).getLastRequestedPermission();
        }
        String[] asked = request.requestedPermissions.clone();
        // Sorting the copy makes the check independent of the order in which the permissions were
        // requested.
        java.util.Arrays.sort(asked);
        assertArrayEquals(new String[]{"android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_EXTERNAL_STORAGE"}, asked);
    }

    @Test
    public void pageIsUnpackedAgainOnlyWhenVersionDiffersOrIndexIsGone() throws Exception {
        Page page = new Page();
        File index = new File(FileManager.getWwwDir(page.app), "index.html");
        // Overwriting index.html marks the file, so a later start that unpacks again shows up as
        // its content changing.
        Files.write(index.toPath(), "kept".getBytes(StandardCharsets.UTF_8));

        new Page();
        assertEquals("kept", new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8));

        // An older stored version forces unpacking even though index.html exists; the restored
        // file mentions cordova.js again and the version goes back to 1.0.7.
        PrefsHelper.getPrefs(AppPrefs.class).setLocalWebVersion("1.0.6");
        new Page();
        assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("cordova.js"));
        assertEquals("1.0.7", PrefsHelper.getPrefs(AppPrefs.class).getLocalWebVersion());

        assertTrue(index.delete());
        new Page();
        assertTrue(index.exists());
    }

    /** The launcher screen of an install whose bundled page archive cannot be opened. */
    public static class UnreadableArchive extends DaemonActivity {
        @Override
        public android.content.res.AssetManager getAssets() {
            // Fails only on threads without a Looper, so the main thread still gets assets while
            // reading the archive from a background thread fails.
            if (android.os.Looper.myLooper() == null) throw new IllegalStateException("www.zip cannot be opened");
            return super.getAssets();
        }
    }

    @Test
    public void anArchiveThatCannotBeOpenedFallsBackToTheLaunchUrl() {
        Page page = new Page(new Intent(Intent.ACTION_MAIN).setClass(org.robolectric.RuntimeEnvironment.getApplication(), UnreadableArchive.class));
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) page.webView.getView()).getLastLoadedUrl());
    }

    @Test
    public void launchNotificationIsStoredForThePushPlugin() {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("notify_content", "{\"id\":1}");
        Robolectric.buildActivity(DaemonActivity.class, intent).setup();
        assertEquals("{\"id\":1}", PrefsUtils.getString(org.robolectric.RuntimeEnvironment.getApplication(), "pushData"));
    }
}
