/*
 * Checks MBaiDuMap.getCurrentPosition against a location set on the Robolectric LocationManager. A
 * granted request returns a fix whose coordinates are converted away from the GPS input, while a
 * refused permission or a disabled provider ends with status 9. Setup waits for and grants the
 * app's own start-up permission request, so later answers go to the plugin's request.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;

import com.zalrevio.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MBaiDuMapTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
        for (int i = 0; i < 100 && shadowOf(page.activity).getLastRequestedPermission() == null; i++) page.pump(20);
        page.answerPermissions(true); // the app's own request at start
    }

    /** Asks for a position, answers the location request when it comes, returns the last result. */
    private Page.Result position(Boolean grant) {
        String id = page.exec("MBaiDuMap", "getCurrentPosition", "[]");
        // Pumping first lets the plugin ask for the location permission; a null grant means no
        // request is expected and none is answered.
        List<Page.Result> results = page.pump(100);
        if (grant != null) page.answerPermissions(grant);
        results.addAll(page.await(id, 5000));
        return results.get(results.size() - 1);
    }

    @Test
    public void oneFixInBd09llAfterTheGrant() throws Exception {
        page.setLocation(LocationManager.GPS_PROVIDER, 22.5431, 113.9510);
        Page.Result fix = position(true);
        assertEquals(1, fix.status);
        JSONObject json = new JSONObject(fix.payload);
        // The input 22.5431, 113.9510 comes back as 22.54587, 113.96242, shifted by about 0.00277
        // and 0.01142.
        assertEquals(22.54587, json.getDouble("latitude"), 1e-5);
        assertEquals(113.96242, json.getDouble("longitude"), 1e-5);

        page.setLocation(LocationManager.GPS_PROVIDER, 22.5441, 113.9520);
        // Once granted, a second fix needs no answer, and moving the input 0.001 north moves the
        // result to 22.54688.
        assertEquals(22.54688, new JSONObject(position(null).payload).getDouble("latitude"), 1e-5);
    }

    @Test
    public void refusedPermissionAndMissingFixAreErrors() throws Exception {
        page.setLocation(LocationManager.GPS_PROVIDER, 22.5431, 113.9510);
        Page.Result refused = position(false);
        assertEquals(9, refused.status);
        assertEquals("定位失败,未能获取权限", new JSONObject(refused.payload).getString("message"));

        shadowOf((android.app.Application) page.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) page.app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Page.Result none = position(null);
        assertEquals(9, none.status);
        assertEquals(62, new JSONObject(none.payload).getInt("code"));
    }
}
