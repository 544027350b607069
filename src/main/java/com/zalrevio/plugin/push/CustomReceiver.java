/*
 * Handles clicks on notifications built by BaiduPushReceiver. It reads the title, content and
 * payload extras and reports the click through NotifyEvent and the registered listener. It then
 * starts the app's launch activity with the payload attached.
 */
package com.zalrevio.plugin.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalrevio.core.L;
import com.zalrevio.core.entity.NotifyEvent;

public class CustomReceiver extends BroadcastReceiver {

    private static BaiduMessageListener mBaiduMessageListener;
    /**
     * Senders append the package name to this prefix, as BaiduPushReceiver does, so the full
     * action is specific to each app.
     */
    public static final String CUSTOM_CLICK_ACTION = "com.baidu.android.pushservice.action.notification.custom.CLICK.";

    /**
     * 自定义通知被点击：通知监听器并启动应用
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        L.d("CustomReceiver", intent.getAction());
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String pushData = intent.getStringExtra("pushData");
        // The listeners are told first. Without one, pushData still reaches the app through the
        // launch intent's notify_content extra.
        NotifyEvent.post(NotifyEvent.Type.CLICKED, pushData);
        if (mBaiduMessageListener != null) {
            mBaiduMessageListener.onNotificationClicked(context, title, content, pushData);
        }
        context.startActivity(getStartIntent(context, pushData));
    }

    private Intent getStartIntent(Context context, String pushData) {
        PackageManager manager = context.getPackageManager();
        Intent openIntent = manager.getLaunchIntentForPackage(context.getPackageName());

        // With CLEAR_TOP and SINGLE_TOP, a launch activity already running in the task has the
        // activities above it closed and gets this intent through onNewIntent instead of being
        // recreated. NEW_TASK is needed because a receiver's context is not an Activity.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        openIntent.putExtra("notify_content", pushData);
        openIntent.putExtra("isPushLaunch", true);
        return openIntent;
    }

    /**
     * Static, so one listener serves every receiver instance; a later call replaces it.
     */
    public static void registerBaiduMessageListener(BaiduMessageListener mBaiduMessageListener) {
        CustomReceiver.mBaiduMessageListener = mBaiduMessageListener;
    }
}
