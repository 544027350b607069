/*
 * Drives the MYingyan trace plugin under Robolectric, feeding it GPS fixes and answering its
 * permission requests through the test Page. run starts an action, pumps the looper for a set time
 * and keeps only the results for that call's callback id, and payload takes the last of these.
 * startTrace answers nothing until permissions are answered, and its result then arrives in a
 * later pump, so each test grants or refuses at that point. The tests cover gathering and querying
 * track points, the keep-alive notification beside push notifications, refused starts with empty
 * queries, and the GPS state.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.zalrevio.Page;
import com.zalrevio.plugin.push.BaiduPushReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MYingyanTest {
    private Page page;

    @Before
    public void start() {
        page = new Page();
        // Pumps in 20 ms steps, up to about 2 s, until the app makes its own permission request at
        // start, so the following grant has a request to answer.
        for (int i = 0; i < 100 && shadowOf(page.activity).getLastRequestedPermission() == null; i++) page.pump(20);
        page.answerPermissions(true); // the app's own request at start
        // Gives the GPS provider a first fix before any trace starts.
        page.setLocation(LocationManager.GPS_PROVIDER, 22.5431, 113.9510);
    }

    /** What the callback got within ms. */
    private List<Page.Result> run(String action, String args, long ms) {
        String id = page.exec("MYingyan", action, args);
        List<Page.Result> results = new ArrayList<>();
        for (Page.Result result : page.pump(ms)) if (result.callbackId.equals(id)) results.add(result);
        return results;
    }

    private String payload(String action, String args) {
        List<Page.Result> results = run(action, args, 200);
        return results.get(results.size() - 1).payload;
    }

    @Test
    public void traceGathersFixesThatTheQueriesAnswer() throws Exception {
        // A 1 s gather interval lets the 1300 ms pump below collect a second point.
        assertEquals("\"OK\"", payload("setInterval", "[{\"gatherInterval\":1,\"packInterval\":5}]"));
        assertEquals("\"OK\"", payload("setLocationMode", "[{\"locationMode\":2}]"));
        assertEquals("\"OK\"", payload("setProtocolType", "[{\"protocolType\":0}]"));
        // No callback arrives yet, because the start waits on the permission request.
        assertTrue(run("startTrace", "[{\"serviceId\":7,\"entityName\":\"car1\",\"operationMode\":2,"
                + "\"androidText\":\"巡检中\",\"customAttr\":{\"driver\":\"wang\"}}]", 200).isEmpty());
        page.answerPermissions(true);
        // The start result arrives only once permissions are granted, as the first result of the
        // next pump.
        assertEquals("[0,\"轨迹服务开启成功\"]", page.pump(200).get(0).payload);
        assertEquals("true", payload("isTraceRunning", "[]"));
        NotificationManager notifications = (NotificationManager) page.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The trace's notification shows the androidText passed to startTrace.
        assertEquals("巡检中", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        page.setLocation(LocationManager.GPS_PROVIDER, 22.5441, 113.9520);
        page.pump(1300);
        // The payload is a JSON string literal holding JSON text; wrapping it in brackets lets
        // JSONArray unquote it before it is parsed as an object.
        JSONObject history = new JSONObject(new JSONArray("[" + payload("getTrackHistory",
                "[{\"serviceId\":7,\"entityName\":\"car1\",\"startTime\":0,\"endTime\":2000000000}]") + "]").getString(0));
        // The first fix plus the one set above give two points.
        assertEquals(2, history.getInt("size"));
        JSONObject second = history.getJSONArray("points").getJSONObject(1);
        assertEquals(22.54688, second.getJSONArray("location").getDouble(1), 1e-5);
        // Each point carries the customAttr fields given to startTrace.
        assertEquals("wang", second.getString("driver"));

        JSONObject entities = new JSONObject(new JSONArray("[" + payload("queryEntityList",
                "[{\"serviceId\":7,\"entityNames\":\"car1,car2\",\"activeTime\":0}]") + "]").getString(0));
        assertEquals("car1", entities.getJSONArray("entities").getJSONObject(0).getString("entity_name"));

        assertEquals("\"OK\"", payload("stopTrace", "[]"));
        assertEquals("false", payload("isTraceRunning", "[]"));
        // Stopping the trace removes its notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void keepAliveNotificationLeavesPushNotifications() throws Exception {
        // Resets the receiver's static notification counter so ids start from a known value in
        // this test.
        ReflectionHelpers.setStaticField(BaiduPushReceiver.class, "notifyId", 0);
        // Two push messages with isShow true post two notifications.
        for (int i = 0; i < 2; i++) page.app.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE)
                .setPackage(page.app.getPackageName()).putExtra("message", "{\"isShow\":true,\"title\":\"t\"}"));
        run("startTrace", "[{\"serviceId\":7,\"entityName\":\"car1\",\"operationMode\":2}]", 100);
        page.answerPermissions(true);
        page.pump(200);
        NotificationManager notifications = (NotificationManager) page.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two push notifications plus the trace's keep-alive notification make 3.
        assertEquals(3, shadowOf(notifications).getAllNotifications().size());
        payload("stopTrace", "[]");
        // stopTrace removes only its own notification and leaves both push notifications.
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void refusedStartsAndEmptyQueries() throws Exception {
        // A start without serviceId sends no callback at all within 300 ms, and neither does
        // stopping when nothing runs.
        assertTrue(run("startTrace", "[{\"entityName\":\"car1\",\"operationMode\":2}]", 300).isEmpty());
        assertTrue(run("stopTrace", "[]", 300).isEmpty());

        run("startTrace", "[{\"serviceId\":8,\"entityName\":\"car1\",\"operationMode\":2}]", 100);
        page.answerPermissions(false);
        // A refused permission ends startTrace with this error message.
        assertEquals("请求定位权限失败", new JSONObject(page.pump(200).get(0).payload).getString("message"));

        // Battery_Saving gathers from the network provider alone, which holds no fix
        payload("setLocationMode", "[{\"locationMode\":1}]");
        run("startTrace", "[{\"serviceId\":8,\"entityName\":\"car1\",\"operationMode\":2}]", 100);
        page.answerPermissions(true);
        page.pump(300);
        List<Page.Result> none = run("getTrackHistory", "[{\"serviceId\":8,\"entityName\":\"car1\",\"startTime\":0,\"endTime\":2000000000}]", 200);
        // A history query with no points comes back with ERROR status, 9.
        assertEquals(9, none.get(0).status);
        // An empty entity name list also ends in ERROR.
        assertEquals(9, run("queryEntityList", "[{\"serviceId\":8,\"entityNames\":\"\",\"activeTime\":0}]", 200).get(0).status);
        payload("stopTrace", "[]");
    }

    @Test
    public void gpsStateAndItsSettings() throws Exception {
        LocationManager manager = (LocationManager) page.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // isGpsOpen follows whether the GPS provider is enabled.
        assertEquals("false", payload("isGpsOpen", "[]"));
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("true", payload("isGpsOpen", "[]"));

        // openGps sends no callback; it only opens the system's location source settings.
        assertTrue(run("openGps", "[]", 100).isEmpty());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());
    }
}
