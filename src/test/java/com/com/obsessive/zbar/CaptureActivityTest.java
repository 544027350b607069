/*
 * Robolectric tests of CaptureActivity. Each test opens the screen and checks how it finishes, its
 * result, its toast or the barcode local broadcasts it sends. Before every test a receiver records
 * each such broadcast as "action msg", so the assertions compare the list's text.
 */
package com.com.obsessive.zbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.zalrevio.Page;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    /**
     * JUnit builds a fresh instance for each test, so each test starts with an empty list, and an
     * empty list means no broadcast arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra("msg"));
            }
        };
        IntentFilter filter = new IntentFilter("barcode.success.action");
        filter.addAction("barcode.cancel.action");
        filter.addAction("barcode.fail.action");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    private CaptureActivity open(Intent intent) {
        // setup() takes the screen through create, start and resume; idling the main looper then
        // runs whatever the screen posted.
        CaptureActivity screen = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private View view(Activity screen, String id) {
        return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    @Test
    public void aFrameWithAQrCodeGivesItsText() throws Exception {
        Page.addCamera();
        CaptureActivity screen = open(new Intent());
        // A frame with no code must neither close the screen nor broadcast.
        Page.previewFrame(screen, null);
        assertFalse(screen.isFinishing());
        assertTrue(broadcasts.isEmpty());

        Page.previewFrame(screen, "质检 QR-123");
        // A frame with a code gives one success broadcast with the decoded text as msg. The screen
        // then closes with RESULT_OK and the same text in its result.
        assertEquals("[barcode.success.action 质检 QR-123]", broadcasts.toString());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("质检 QR-123", shadowOf(screen).getResultIntent().getStringExtra("msg"));
    }

    @Test
    public void backAndScanFailCloseWithTheirBroadcasts() {
        Page.addCamera();
        CaptureActivity screen = open(new Intent());
        // Without the isShowSwitch extra the flash button stays hidden.
        assertEquals(View.GONE, view(screen, "img_flash").getVisibility());
        view(screen, "btn_back").performClick();
        assertTrue(screen.isFinishing());
        // A second screen covers the failure path; the scan_fail id is read from the first
        // screen's view, which shares the same resource id.
        open(new Intent()).findViewById(view(screen, "scan_fail").getId()).performClick();
        // Local broadcasts are delivered through the main looper, so it is idled before the list
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel arrives before fail, and neither carries a msg extra.
        assertEquals("[barcode.cancel.action null, barcode.fail.action null]", broadcasts.toString());
    }

    @Test
    public void theFlashTogglesWhenShown() throws Exception {
        Page.addCamera();
        CaptureActivity screen = open(new Intent().putExtra("isShowSwitch", true));
        // mCamera is private, so reflection fetches the camera the screen opened in order to read
        // its flash mode.
        Field field = CaptureActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(screen);
        View flash = view(screen, "img_flash");
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void noCameraClosesWithAToast() {
        // No camera was added, so the screen finishes at once and shows the toast checked below.
        CaptureActivity screen = open(new Intent());
        assertTrue(screen.isFinishing());
        assertEquals("无法启动二维码扫描", ShadowToast.getTextOfLatestToast());
    }
}
