// Stand-in for the RongCloud push SDK's io.rong.push.notification.PushMessageReceiver: the push
// service's broadcasts io.rong.push.intent.MESSAGE_ARRIVED / MESSAGE_CLICKED reach the app's
// receiver with the notification as the extra "message", or as the push payload's fields
// ("conversationType" name, "targetId", "senderId", "pushContent", "pushFlag"), the form a run
// plays the push server in.
package io.rong.push.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.rong.imlib.model.Conversation;

import java.util.Locale;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String MESSAGE_ARRIVED = "io.rong.push.intent.MESSAGE_ARRIVED";
    public static final String MESSAGE_CLICKED = "io.rong.push.intent.MESSAGE_CLICKED";

    public abstract boolean onNotificationMessageArrived(Context context, PushNotificationMessage message);

    public abstract boolean onNotificationMessageClicked(Context context, PushNotificationMessage message);

    @Override
    public void onReceive(Context context, Intent intent) {
        PushNotificationMessage message = intent.getParcelableExtra("message");
        if (message == null) {
            String type = intent.getStringExtra("conversationType");
            message = new PushNotificationMessage(Conversation.ConversationType.valueOf(
                    type == null ? "PRIVATE" : type.toUpperCase(Locale.ROOT)), intent.getStringExtra("targetId"),
                    intent.getStringExtra("senderId"), intent.getStringExtra("pushContent"), intent.getStringExtra("pushFlag"));
        }
        if (MESSAGE_ARRIVED.equals(intent.getAction())) onNotificationMessageArrived(context, message);
        else if (MESSAGE_CLICKED.equals(intent.getAction())) onNotificationMessageClicked(context, message);
    }
}
