/*
 * Runs the MRongCloudCaigou plugin and its ConversationActivity against broadcasts that play the
 * IM server's part. Setup registers the connection status, receive and send listeners and keeps
 * their callback ids. connect() posts a token over LocalBroadcastManager, server() sends server
 * events as app broadcasts, and openChat() calls openIm and follows into the chat. Results are
 * picked out per listener with last(). Tests cover connecting and being kicked off, sending and
 * receiving, title bar settings, message templates, row reuse and notification clicks.
 */
package com.zalrevio.plugin.rongyun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.Page;
import com.zalrevio.plugin.rongyun.activity.ConversationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.rong.imkit.R;
import io.rong.imkit.custom_message.CustomMessage_03;
import io.rong.imkit.custom_provider.CustomizeMessageItemProvider_03;
import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MRongCloudCaigouTest {
    /**
     * The first openIm argument in every chat: the signed-in user u1, whom sent messages name as
     * sender.
     */
    private static final String ME = "{\"userId\":\"u1\",\"name\":\"Me\"}";
    private Page page;
    private String received;
    private String sent;
    private String status;
    private String open;

    @Before
    public void start() {
        page = new Page();
        status = page.exec("MRongCloudCaigou", "setConnectionStatusListener", null);
        received = page.exec("MRongCloudCaigou", "setOnReceiveMessageListener", null);
        sent = page.exec("MRongCloudCaigou", "setOnSendMessageListener", null);
    }

    /** The IM server's part: a broadcast to the IM client stand-in. */
    private List<Page.Result> server(String what, String... extras) {
        // A bare name such as "connect" becomes io.rong.imlib.server.connect. A name containing a
        // dot, such as the push click action, is sent unchanged.
        Intent intent = new Intent(what.contains(".") ? what : "io.rong.imlib.server." + what).setPackage(page.app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        page.app.sendBroadcast(intent);
        return page.pump(100);
    }

    private void connect(String token) {
        // The token goes out as a local broadcast. Replies come back on the connect success and
        // error actions that refusedTokenAndKickedOff listens for.
        LocalBroadcastManager.getInstance(page.app).sendBroadcast(new Intent("com.zalrevio.imkit.connect").putExtra("token", token));
        page.pump(0);
    }

    private void openChat(String target, String keyConfig) {
        open = page.exec("MRongCloudCaigou", "openIm", "[" + ME + "," + target + "," + keyConfig + "]");
        // [1] on the openIm callback confirms the chat was opened before follow() moves
        // page.current into the new ConversationActivity. The open field keeps this callback id
        // for the click and back events that later tests read.
        assertEquals("[1]", last(page.pump(0), open));
        page.follow();
        assertTrue(page.current instanceof ConversationActivity);
    }

    /**
     * Returns the payload of the last result for that callback id, or null when there is none;
     * results for other callbacks in the same list are skipped.
     */
    private static String last(List<Page.Result> results, String callbackId) {
        String payload = null;
        for (Page.Result r : results) if (r.callbackId.equals(callbackId)) payload = r.payload;
        return payload;
    }

    private static JSONObject message(String payload) throws Exception {
        // Received-message payloads nest the message under result.message, while sent-message
        // payloads put it straight under result, as read below.
        return new JSONObject(payload).getJSONObject("result").getJSONObject("message");
    }

    @Test
    public void privateChatReceivesSendsAndGoesBack() throws Exception {
        connect("tok-u1");
        // Once the server accepts user u1, the status listener gets [2].
        assertEquals("[2]", last(server("connect", "userId", "u1"), status));
        // conversationType 0 opens a private chat; navBar.barTitle and subTitle fill the two title
        // views.
        openChat("{\"userId\":\"u2\",\"name\":\"Seller\"}", "{\"conversationType\":0,\"subTitle\":\"online\",\"navBar\":{\"barTitle\":\"Chat\"}}");
        assertEquals("Chat", ((TextView) page.find("title")).getText().toString());
        assertEquals("online", ((TextView) page.find("sub_title")).getText().toString());

        // A MIC:InterviewMsg keeps its HTML in the payload but shows as plain text in the row, and
        // gets an empty portraitUri when the server sends none.
        JSONObject message = message(last(server("message", "targetId", "u2", "objectName", "MIC:InterviewMsg",
                "content", "{\"content\":\"<b>hi</b>\",\"tip\":\"t\"}"), received));
        assertEquals("RECEIVE", message.getString("messageDirection"));
        assertEquals("<b>hi</b>", message.getJSONObject("content").getString("content"));
        assertEquals("", message.getJSONObject("content").getString("portraitUri"));
        assertEquals("hi", ((TextView) page.find("tv_receive_custom_content")).getText().toString());
        // Clicking the custom message image reports [4,1] on the openIm callback, not on the
        // receive listener.
        assertEquals("[4,1]", last(page.click("img_receive_custom"), open));

        openChat("{\"userId\":\"u2\",\"name\":\"Seller\"}", "{}");
        message = message(last(server("message", "targetId", "u2", "objectName", "RC:TxtMsg", "content", "{\"content\":\"hello\"}"), received));
        assertEquals("hello", message.getJSONObject("content").getString("content"));
        // A portrait click reports event 9 with the clicked user and direction 1.
        assertEquals("[9,{\"userId\":\"u2\",\"direction\":1}]", last(page.click("chat_portrait"), open));
        ((TextView) page.find("chat_input")).setText("how much?");
        // The send button posts the input text as a message from u1, which reaches the send
        // listener as a SEND message.
        message = new JSONObject(last(page.click("chat_send"), sent)).getJSONObject("result");
        assertEquals("SEND", message.getString("messageDirection"));
        assertEquals("u1", message.getString("senderUserId"));
        assertEquals("how much?", message.getJSONObject("content").getString("content"));
        // Back reports [3] on the openIm callback and finishes the chat.
        page.current.onBackPressed();
        assertEquals("[3]", last(page.pump(0), open));
        assertTrue(page.current.isFinishing());
    }

    @Test
    public void refusedTokenAndKickedOff() throws Exception {
        final List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.zalrevio.imkit.connect.error");
        filter.addAction("com.zalrevio.imkit.connect.success");
        // Collects every connect answer in arrival order, so answers.get(n) is the reply to the
        // nth connect attempt.
        LocalBroadcastManager.getInstance(page.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        connect("forged");
        // The server's error codes are passed through unchanged in the error answers' errorCode
        // extra.
        server("connect", "errorCode", "31004");
        connect("tok-u1");
        server("connect", "errorCode", "30001");
        assertEquals(31004, answers.get(0).getIntExtra("errorCode", 0));
        assertEquals(30001, answers.get(1).getIntExtra("errorCode", 0));
        // not connected: the server hands out no messages
        assertNull(last(server("message", "targetId", "u2", "objectName", "RC:TxtMsg", "content", "{}"), received));

        connect("tok-u1");
        server("connect", "userId", "u1");
        assertEquals("u1", answers.get(2).getStringExtra("userid"));
        // conversationType 1 opens a group chat; the empty second member entry must not stop the
        // chat from opening.
        openChat("{\"userId\":\"g1\",\"name\":\"Buyers\"}", "{\"conversationType\":1,\"memberList\":[{\"userId\":\"u3\",\"name\":\"A\"},{}]}");
        // Being kicked off by another client reports [5] and closes the open chat; a plain
        // disconnect reports [4].
        assertEquals("[5]", last(server("status", "status", "KICKED_OFFLINE_BY_OTHER_CLIENT"), status));
        assertTrue(page.current.isFinishing());
        assertEquals("[4]", last(server("status", "status", "DISCONNECTED"), status));
    }

    @Test
    public void navBarDoesNotCarryOverIntoTheNextChat() {
        // The second chat passes null as its key config and must show its target's name, not the
        // earlier "OLD" bar title.
        openChat("{\"userId\":\"u2\",\"name\":\"Seller\"}", "{\"navBar\":{\"barTitle\":\"OLD\"}}");
        openChat("{\"userId\":\"u3\",\"name\":\"Buyer\"}", "null");
        assertEquals("Buyer", ((TextView) page.find("title")).getText().toString());
    }

    @Test
    @Config(qualifiers = "tr")
    public void opensInATurkishLocale() {
        page.start(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://" + page.app.getPackageName() + "/conversation/private?targetId=u2&title=Seller"))
                .setClass(page.app, ConversationActivity.class));
        assertEquals("Seller", ((TextView) page.find("title")).getText().toString());
    }

    @Test
    public void titleBarIcons() throws Exception {
        // Writes a 4 by 4 PNG into the files directory, so rightSubIconPath "sub.png" names a real
        // image.
        try (java.io.FileOutputStream icon = new java.io.FileOutputStream(new java.io.File(page.app.getFilesDir(), "sub.png"))) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, icon);
        }
        // "bad" is not a colour value; the chat must still open, with the group name as its title.
        openChat("{\"userId\":\"g1\",\"name\":\"Buyers\"}", "{\"conversationType\":1,\"isShowRightBtn\":true,"
                + "\"navBar\":{\"barColor\":\"bad\",\"rightSubIconPath\":\"sub.png\",\"rightSubParam\":{\"type\":1,\"value\":\"10086\"}}}");
        assertEquals("Buyers", ((TextView) page.find("title")).getText().toString());
        // The second right icon acts on rightSubParam type 1. It asks for confirmation with "yes",
        // then for the permission, and only then starts ACTION_CALL to the value 10086.
        page.click("img_right_two");
        page.click("yes");
        page.answerPermissions(true);
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:10086", call.getAction() + " " + call.getData());

        // The first right icon reports [4,1] and then [10] on the openIm callback, and closes the
        // chat.
        List<Page.Result> results = page.click("img_right_one");
        assertEquals("[4,1]", results.get(0).payload);
        assertEquals("[10]", results.get(1).payload);
        assertTrue(page.current.isFinishing());
    }

    @Test
    public void templatesShowAndClick() throws Exception {
        connect("tok-u1");
        server("connect", "userId", "u1");
        String target = "{\"userId\":\"u2\",\"name\":\"Seller\"}";
        openChat(target, "{}");
        // With receiveshow true, a MIC:WelcomeMsg is shown with its title. Clicking it reports
        // event 8 with the card and finishes the chat.
        server("message", "targetId", "u2", "objectName", "MIC:WelcomeMsg", "content", "{\"title\":\"Welcome\",\"receiveshow\":true,\"extra\":\"w\"}");
        assertEquals("Welcome", ((TextView) page.find("tv_businfo_title")).getText().toString());
        JSONArray welcome = new JSONArray(last(page.click("ll_businfo"), open));
        assertEquals("8 Welcome", welcome.getInt(0) + " " + welcome.getJSONObject(1).getString("title"));
        assertTrue(page.current.isFinishing());

        openChat(target, "{}");
        // A MIC:BusInfoMsg carries the same card as both receive and send; the card's extra tip
        // and button text show joined by a space.
        String card = "{\"title\":\"Order 7\",\"from\":\"shop\",\"extra\":{\"tip\":\"Need help?\",\"tipBtn\":\"Open\"}}";
        server("message", "targetId", "u2", "objectName", "MIC:BusInfoMsg", "content",
                new JSONObject().put("receive", card).put("send", card).put("extra", "x").toString());
        assertEquals("Need help? Open", ((TextView) page.find("tv_extra_tip")).getText().toString());
        // The tip row reports event 7, and after reopening, the card body reports event 5; both
        // carry the card JSON unchanged.
        assertEquals("[7," + card + "]", last(page.click("ll_extar"), open));
        openChat(target, "{}");
        assertEquals("[5," + card + "]", last(page.click("ll_businfo"), open));
    }

    /** The kit binds a row it made for one card to the next card. */
    @Test
    public void recycledCardDropsTheOldIcon() throws Exception {
        // The row loads the icon in the background, so the first bind is pumped up to 100 rounds
        // until the drawable appears.
        File png = new File(page.app.getFilesDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CustomizeMessageItemProvider_03 provider = new CustomizeMessageItemProvider_03();
        View row = provider.newView(page.app, null);
        ImageView icon = (ImageView) row.findViewById(R.id.img_businfo_icon);
        bind(provider, row, "{\"title\":\"A\",\"image\":\"" + png + "\"}");
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) page.pump(50);
        assertNotNull(icon.getDrawable());
        // Rebinding the same row to a card without an image must clear the view instead of keeping
        // card A's icon.
        bind(provider, row, "{\"title\":\"B\"}");
        assertNull(icon.getDrawable());
    }

    private void bind(CustomizeMessageItemProvider_03 provider, View row, String card) {
        // The same card text fills both obtain arguments, and the message comes from u2 in a
        // private conversation.
        CustomMessage_03 content = CustomMessage_03.obtain(card, card, "", 0);
        provider.bindView(row, 0, content, new UIMessage(Message.obtain("u2", Conversation.ConversationType.PRIVATE, content)));
        page.pump(0);
    }

    @Test
    public void notificationClicksInAndOutsideTheChat() throws Exception {
        // Registered before connecting, so its callback id collects every click result below.
        String clicked = page.exec("MRongCloudCaigou", "setOnNotificationMessageClickedListener", null);
        connect("tok-u1");
        server("connect", "userId", "u1");
        openChat("{\"userId\":\"g1\",\"name\":\"Buyers\"}", "{\"conversationType\":1}");
        // A group message from u3 with extra "order-7"; the clicks below report this extra.
        server("message", "conversationType", "GROUP", "targetId", "g1", "senderUserId", "u3", "objectName", "RC:TxtMsg",
                "content", "{\"content\":\"hi\",\"extra\":\"order-7\"}");
        String push = "io.rong.push.intent.MESSAGE_CLICKED";
        // While the group chat is in front, a click reports the sender, group, extra and
        // conversationType 3, and starts no activity.
        assertEquals("{\"senderUserId\":\"u3\",\"groupId\":\"g1\",\"extra\":\"order-7\",\"conversationType\":3}",
                last(server(push, "conversationType", "GROUP", "targetId", "g1", "senderId", "u3"), clicked));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // After leaving the chat, a private click reports conversationType 1 and starts the page's
        // activity exactly once.
        page.current.onBackPressed();
        page.follow();
        assertEquals("{\"senderUserId\":\"u2\",\"extra\":\"order-7\",\"conversationType\":1}",
                last(server(push, "targetId", "u2", "senderId", "u2"), clicked));
        assertEquals(page.activity.getComponentName(), single(page.follow()).getComponent());

        // the app not running: it is only started
        shadowOf((ActivityManager) page.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(new ArrayList<ActivityManager.RunningTaskInfo>());
        // With no running tasks the listener gets nothing, and only the page's activity is
        // started.
        assertNull(last(server(push, "targetId", "u2", "senderId", "u2"), clicked));
        assertEquals(page.activity.getComponentName(), single(page.follow()).getComponent());
    }

    /**
     * Fails unless exactly one intent was started, then returns that intent.
     */
    private static Intent single(List<Intent> intents) {
        assertEquals(1, intents.size());
        return intents.get(0);
    }
}
