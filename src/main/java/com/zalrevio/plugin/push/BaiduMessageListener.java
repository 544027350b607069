/*
 * Callbacks a push service delivers to the app. Bind, unbind and tag requests report their result
 * with an error code and request id. Pass-through messages and notification arrivals and clicks
 * report their text along with a custom content string.
 */
package com.zalrevio.plugin.push;

import android.content.Context;

import java.util.List;

public interface BaiduMessageListener {


    void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

    void onUnbind(Context context, int errorCode, String requestId);

    void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

    void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    void onMessage(Context context, String message, String customContentString);

    void onNotificationClicked(Context context, String title, String description, String customContentString);

    void onNotificationArrived(Context context, String title, String description, String customContentString);
}
