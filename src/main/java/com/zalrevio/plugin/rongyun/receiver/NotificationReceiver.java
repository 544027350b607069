/*
 * Handles Rong push notification events. Arrivals are only logged. A click clears every Rong push
 * notification, then routes the user depending on whether the app has a task running. If the app
 * runs and the tracked current activity is the conversation screen, it only sends a local
 * broadcast carrying the clicked message. Otherwise it starts the app's launch intent, and the
 * same broadcast follows only when the app was already running. isRunningApp decides which branch
 * is taken by scanning the running tasks.
 */
package com.zalrevio.plugin.rongyun.receiver;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalrevio.core.MApplication;
import com.zalrevio.plugin.rongyun.util.ActivityStackManagerUtils;

import io.rong.push.RongPushClient;
import io.rong.push.notification.PushMessageReceiver;
import io.rong.push.notification.PushNotificationMessage;

import java.util.List;

public class NotificationReceiver extends PushMessageReceiver {
    /**
     * Built once, when the class loads, from the application's package name, so MApplication must
     * already hold the application at that point. For package com.example.app the action is
     * com.example.app.onNotificationMessageClicked, and local receivers must register for exactly
     * this string.
     */
    public static final String NOTIFICATIONMESSAGECLICKED_ACTION=MApplication.getApplication().getPackageName()+".onNotificationMessageClicked";
    @Override
    public boolean onNotificationMessageArrived(Context context,PushNotificationMessage pushNotificationMessage) {
        // Only logs the push flag; the arriving message is not acted on here.
        Log.d("NotificationReceiver","onNotificationMessageArrived"+pushNotificationMessage.getPushFlag());
        return false;
    }
    /**
     * 消息打开的回调
     * @param context                   context
     * @param pushNotificationMessage   pushNotificationMessage
     * @return  是否停留在通知栏，true为清楚通知，false为不清楚。
     */
    @Override
    public boolean onNotificationMessageClicked(Context context,PushNotificationMessage pushNotificationMessage) {
        Log.d("NotificationReceiver","com.zalrevio.appcloudtest_temp onNotificationMessageClicked");
        // Runs before any branch, so the notification shade is emptied even when the click only
        // triggers a broadcast.
        RongPushClient.clearAllPushNotifications(context);
        if(isRunningApp(context)){
            Activity currentActivity = ActivityStackManagerUtils.getActivityStackManager().currentActivity();
            // With no tracked activity the name is empty, which falls into the not-in-conversation
            // branch.
            String className = currentActivity != null ? currentActivity.getComponentName().getClassName() : "";
            if ("com.zalrevio.plugin.rongyun.activity.ConversationActivity".equals(className)) {//位于会话界面
                // The conversation screen is already showing, so no activity is started and only
                // local listeners are told about the click.
                sendNotifyClickCallback(context,pushNotificationMessage);
                return false;
            }else{//不在会话界面
                PackageManager packageManager = context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
                // NEW_TASK is needed because the receiver's context is not an Activity. SINGLE_TOP
                // together with CLEAR_TOP brings an existing launcher activity forward and removes
                // the activities above it, instead of stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                // startActivity returns before the activity is shown, so listeners may get this
                // broadcast before the launched activity resumes.
                sendNotifyClickCallback(context,pushNotificationMessage);
                return true;
            }
        }else{
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            // In this branch only NEW_TASK is set and no broadcast is sent; the app is simply
            // started from its launch intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
    }

    /**
     * Puts the clicked message under the extra key pushNotificationMessage and sends it through
     * LocalBroadcastManager, so only receivers registered in this process for
     * NOTIFICATIONMESSAGECLICKED_ACTION get it.
     */
    private void sendNotifyClickCallback(Context context,PushNotificationMessage pushNotificationMessage){
        Intent intent = new Intent(NOTIFICATIONMESSAGECLICKED_ACTION);
        intent.putExtra("pushNotificationMessage",pushNotificationMessage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 判断应用是否在运行中，只能判断是否运行在手机中，判断不了处于前台还是后台。
     * @param context
     * @return
     */
    public static boolean isRunningApp(Context context) {
        boolean isAppRunning = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for up to 200 tasks and stops at the first one whose top and base activities both
        // belong to this package; a task where only one of the two matches does not count.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(200);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals(context.getPackageName()) && info.baseActivity.getPackageName().equals(context.getPackageName())) {
                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

    /**
     * 获取应用处于栈顶的Activity name
     *
     * @param context
     * @return
     */
    private String getTopActivity(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Requests a single task and returns the class name of its top activity.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        return (runningTaskInfos != null) ? runningTaskInfos.get(0).topActivity.getClassName() : null;
    }
}
