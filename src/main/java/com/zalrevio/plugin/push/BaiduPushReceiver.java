/*
 * Turns push-service callbacks into app events. onMessage inspects the payload and either shows a
 * local notification, which is then treated as an arrival, or passes it on as a transparent
 * message. Local notifications carry a click broadcast aimed at CustomReceiver, so their clicks
 * are handled there rather than by onNotificationClicked. The listener field and notification
 * counter are static, so they are shared by every receiver instance the system creates.
 */
package com.zalrevio.plugin.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.zalrevio.core.L;
import com.zalrevio.core.entity.NotifyEvent;
import com.zalrevio.core.util.ResourceUtils;
import com.zalrevio.plugin.MBDPush;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push service callbacks and forwards each one to the static listener, skipped while none
 * is registered. The bind result and the message, notification and click callbacks are also posted
 * on the EventBus, listener or not.
 */
public class BaiduPushReceiver extends PushMessageReceiver {
    /**
     * The last listener registered wins; while it is null, callbacks only log and post events.
     */
    private static BaiduMessageListener bdMsgListener;
    /**
     * Serves as both the notification id and the PendingIntent request code, so each shown
     * notification gets its own slot and its own click extras.
     */
    private static int notifyId;

    public BaiduPushReceiver() {
        L.v(TAG, "BaiduPushReceiver.construct()");
    }

    public static void registerBaiduMessageListener(BaiduMessageListener listener) {
        bdMsgListener = listener;
    }

    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        L.v(TAG, "onBind...");
        MBDPush.BindInfo info = new MBDPush.BindInfo();
        info.setErrorCode(errorCode);
        info.setAppId(appid);
        info.setUserId(userId);
        info.setChannelId(channelId);
        info.setRequestId(requestId);
        EventBus.getDefault().post(info);
        if (bdMsgListener != null) bdMsgListener.onBind(context, errorCode, appid, userId, channelId, requestId);
    }

    public void onUnbind(Context context, int errorCode, String requestId) {
        L.v(TAG, "onUnbind...");
        if (bdMsgListener != null) {
            bdMsgListener.onUnbind(context, errorCode, requestId);
        }
    }

    public void onSetTags(Context context, int errorCode, List<String> successTags,
                          List<String> failTags, String requestId) {
        L.v(TAG, "onSetTags...");
        if (bdMsgListener != null) bdMsgListener.onSetTags(context, errorCode, successTags, failTags, requestId);
    }

    public void onDelTags(Context context, int errorCode, List<String> successTags,
                          List<String> failTags, String requestId) {

        L.v(TAG, "onDelTags...");
        if (bdMsgListener != null) bdMsgListener.onDelTags(context, errorCode, successTags, failTags, requestId);
    }

    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        L.v(TAG, "onListTags...");
        if (bdMsgListener != null) bdMsgListener.onListTags(context, errorCode, tags, requestId);
    }

    public void onMessage(Context context, String message, String customContentString) {
        L.v(TAG, "onMessage...");
        try {
            // message must be a JSON object; any other text throws JSONException, which is only
            // printed, so nothing is shown, posted or forwarded.
            JSONObject jsonObject = new JSONObject(message);
            // optBoolean yields false when isShow is missing or not true, so such payloads take
            // the transparent path. Example: {"isShow":true,"title":"A","content":"B"} shows a
            // notification titled A with text B, while {"title":"A"} is posted as TRANSPARENT.
            if (jsonObject.optBoolean("isShow")) {
                buildNotify(context, message, jsonObject.optString("title"), jsonObject.optString("content"));
                // The local notification counts as arrived: this calls the method below, which
                // posts RECEIVE and forwards the whole message as customContentString. A missing
                // title or content becomes an empty string through optString.
                onNotificationArrived(context, jsonObject.optString("title"), jsonObject.optString("content"), message);
            } else {
                NotifyEvent.post(NotifyEvent.Type.TRANSPARENT, message);
                if (bdMsgListener != null) bdMsgListener.onMessage(context, message, customContentString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onNotificationClicked(Context context, String title, String description, String customContentString) {
        L.v(TAG, "onNotificationClicked...");
        NotifyEvent.post(NotifyEvent.Type.CLICKED, customContentString);
        if (bdMsgListener != null)
            bdMsgListener.onNotificationClicked(context, title, description, customContentString);
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description, String customContentString) {
        L.v(TAG, "onNotificationArrived...");
        NotifyEvent.post(NotifyEvent.Type.RECEIVE, customContentString);
        if (bdMsgListener != null)
            bdMsgListener.onNotificationArrived(context, title, description, customContentString);
    }


    private void buildNotify(Context context, String pushData, String title, String content) throws PackageManager.NameNotFoundException {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context);

        // If that lookup yields 0, a mipmap named icon in the app package is tried instead;
        // getIdentifier also returns 0 when none exists.
        int icon = ResourceUtils.drawable("icon");
        if (icon == 0) {
            icon = context.getResources().getIdentifier("icon", "mipmap", context.getPackageName());
        }

        mBuilder.setSmallIcon(icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setAutoCancel(true);
        // DEFAULT_ALL applies the default sound, vibration and lights, and autoCancel removes the
        // notification once it is tapped.
        mBuilder.setDefaults(Notification.DEFAULT_ALL);

        // The action is the shared prefix plus the package name, and the intent goes to this app's
        // receivers only.
        Intent clickIntent = new Intent(CustomReceiver.CUSTOM_CLICK_ACTION + context.getPackageName());
        clickIntent.setPackage(context.getPackageName());
        // The full message travels in pushData so CustomReceiver can report it on click.
        clickIntent.putExtra("pushData", pushData);
        clickIntent.putExtra("title", title);
        clickIntent.putExtra("content", content);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code; a distinct notifyId per notification keeps each click tied to its own
        // payload.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        nm.notify(notifyId, mBuilder.build());
        // Incremented only after notify, so the next notification neither replaces this one nor
        // shares its intent.
        notifyId++;
    }
}
