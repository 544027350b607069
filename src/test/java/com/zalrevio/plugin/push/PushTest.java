/*
 * Checks that push broadcasts reach both the MBDPush and BaiduPushPlugin plugins. push() sends a
 * broadcast scoped to this app, with string extras given as key and value pairs, then pumps the
 * page; listen() registers a plugin's event listener and returns whatever it receives right away.
 * The second test follows one message from receipt through the posted notification and its click,
 * to the launch that stores the payload for whichever listener registers next.
 */
package com.zalrevio.plugin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.zalrevio.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String SHOWN = "{\"id\":2,\"isShow\":true,\"title\":\"t\",\"content\":\"c\"}";

    /**
     * Extras are read in pairs, so an odd count would index past the array; setPackage keeps the
     * broadcast inside this app.
     */
    private static List<Page.Result> push(Page page, String action, String... extras) {
        Intent intent = new Intent(action).setPackage(page.app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        page.app.sendBroadcast(intent);
        return page.pump(200);
    }

    private static List<Page.Result> listen(Page page, String service) {
        // Registers with null arguments. The results pumped right after registering are where a
        // payload stored from a launch shows up.
        page.exec(service, "addEventListener", null);
        return page.pump(200);
    }

    /** Whether the push SDK logged a line ending with the text. */
    private static boolean logged(String tag, String end) {
        // Checks every log line under the tag, matching by suffix only.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.endsWith(end)) return true;
        return false;
    }

    @Test
    public void bindResultReachesBothPluginsWithTheBuildsKey() throws Exception {
        Page page = new Page();
        // Constructing the Page must already have started the push SDK with the build's API key,
        // which the SDK logs under its tag.
        assertTrue(logged(PushMessageReceiver.TAG, "apiKey bdpushdefault000000000002"));
        // A bind result with errorCode 0; both getBindInfo calls below must echo these ids.
        push(page, PushMessageReceiver.ACTION_RECEIVE, "errorCode", "0", "appid", "a1", "userId", "u1",
                "channelId", "c1", "requestId", "r1");
        // MBDPush answers the info as a JSON text
        String text = new JSONArray("[" + page.call("MBDPush", "getBindInfo", null).get(0).payload + "]").getString(0);
        JSONObject mbd = new JSONObject(text);
        JSONObject baidu = new JSONObject(page.call("BaiduPushPlugin", "getBindInfo", null).get(0).payload);
        // Both plugins must report the same five bind fields under the same names.
        for (JSONObject info : new JSONObject[]{mbd, baidu}) {
            assertEquals("u1 c1 a1 r1 0", info.getString("userId") + " " + info.getString("channelId") + " "
                    + info.getString("appId") + " " + info.getString("requestId") + " " + info.getInt("errorCode"));
        }
    }

    @Test
    public void messagesNotificationsAndClicksReachBothListenersAndALaunchReplaysOnce() throws Exception {
        Page page = new Page();
        listen(page, "MBDPush");
        listen(page, "BaiduPushPlugin");

        // One result per listener, MBDPush first. MBDPush sends the raw message text, while
        // BaiduPushPlugin wraps it under "custom"; both use type 3 for a message that is not
        // shown.
        List<Page.Result> plain = push(page, PushMessageReceiver.ACTION_MESSAGE, "message", "{\"id\":1}");
        assertEquals("[3,\"{\\\"id\\\":1}\"]", plain.get(0).payload);
        assertEquals("[3,{\"custom\":\"{\\\"id\\\":1}\"}]", plain.get(1).payload);
        // A message that is not JSON reaches neither listener.
        assertTrue(push(page, PushMessageReceiver.ACTION_MESSAGE, "message", "not json").isEmpty());

        // With isShow true the type becomes 1 instead of 3, and exactly one notification is posted
        // using the message's title.
        List<Page.Result> shown = push(page, PushMessageReceiver.ACTION_MESSAGE, "message", SHOWN);
        assertEquals(1, new JSONArray(shown.get(0).payload).getInt(0));
        assertEquals(SHOWN, new JSONArray(shown.get(1).payload).getJSONObject(1).getString("custom"));
        NotificationManager nm = (NotificationManager) page.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("t", shadowOf(posted.get(0)).getContentTitle());
        // the click goes to this app alone
        assertEquals(page.app.getPackageName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getPackage());

        // Sending the notification's PendingIntent acts as the click. Both listeners get type 2,
        // and an activity is started with the full message in notify_content.
        posted.get(0).contentIntent.send();
        List<Page.Result> clicked = page.pump(200);
        assertEquals(2, clicked.size());
        assertEquals("[2," + JSONObject.quote(SHOWN) + "]", clicked.get(0).payload);
        assertEquals(2, new JSONArray(clicked.get(1).payload).getInt(0));
        Intent launch = shadowOf((Application) page.app).getNextStartedActivity();
        assertEquals(SHOWN, launch.getStringExtra("notify_content"));

        // started by the click, the app stores the payload; whichever plugin listens gets it once
        page.start(launch);
        assertEquals("[2," + JSONObject.quote(SHOWN) + "]", listen(page, "MBDPush").get(0).payload);
        assertTrue(listen(page, "MBDPush").isEmpty());
        assertTrue(listen(page, "BaiduPushPlugin").isEmpty());
        // A second launch stores the payload again, so this time BaiduPushPlugin registers first
        // and gets it in its "custom" form.
        page.start(launch);
        assertEquals("[2,{\"custom\":" + JSONObject.quote(SHOWN) + "}]", listen(page, "BaiduPushPlugin").get(0).payload);
        assertTrue(listen(page, "MBDPush").isEmpty());
    }
}
