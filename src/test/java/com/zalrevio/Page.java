package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays the host and the page under Robolectric: boots the app from its launcher intent, runs the
 * activities it starts for a result, hands bridge calls to PluginManager.exec and collects what
 * the page would receive.
 */
public class Page {
    /** One message to the page: a plugin result, or JavaScript (status -1). */
    public static class Result {
        public final String callbackId;
        public final int status;
        public final String payload;
        public final boolean keep;

        Result(String callbackId, int status, String payload, boolean keep) {
            this.callbackId = callbackId;
            this.status = status;
            this.payload = payload;
            this.keep = keep;
        }

        @Override
        public String toString() {
            if (status == -2) return "TOAST " + payload;
            if (status < 0) return "JS " + payload;
            return callbackId + " " + PluginResult.Status.values()[status] + (keep ? " keep " : " ") + payload;
        }
    }

    public final Context app = RuntimeEnvironment.getApplication();
    public final CordovaActivity activity;
    /** The activity started last (the launcher screen at first). */
    public Activity current;
    public final CordovaWebView webView;
    private final NativeToJsMessageQueue queue;
    private int nextId;
    private Toast lastToast;

    public Page() {
        this(null);
    }

    /** Boots the app from the given intent (its launcher intent when null). */
    public Page(Intent launch) {
        if (launch == null) launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            activity = (CordovaActivity) Robolectric.buildActivity(main, launch).setup().get();
            webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
            queue = (NativeToJsMessageQueue) field(webView.getClass(), "nativeToJsMessageQueue").get(webView);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        current = activity;
        runStartedForResult(activity);
        WebView view = (WebView) webView.getView();
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(view).getLastLoadedUrl() == null && System.currentTimeMillis() < end) pump(10);
        String url = shadowOf(view).getLastLoadedUrl();
        // the page loads: what the WebView reports when index.html is up
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        // cordova.js then turns the bridge on in its polling mode (0)
        queue.setBridgeMode(0);
        pump(0);
    }

    /** Runs each activity the starter started for a result and hands its result back. */
    public void runStartedForResult(Activity starter) {
        ShadowActivity shadow = shadowOf(starter);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            if (started.intent.getComponent() == null) continue; // the system's own, such as permissions
            Activity child = start(started.intent);
            ShadowActivity childShadow = shadowOf(child);
            if (child.isFinishing()) {
                shadow.receiveResult(started.intent, childShadow.getResultCode(), childShadow.getResultIntent());
                current = starter;
            }
        }
        pump(0);
    }

    /** Starts a declared activity by intent, as the system does. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return current = Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(intent.toString(), e);
        }
    }

    /** The user answers the current activity's last permission request. */
    public void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The bridge's exec: returns the callback id the results will carry. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++nextId);
        webView.getPluginManager().exec(service, action, callbackId, jsonArgs == null ? "[]" : jsonArgs);
        return callbackId;
    }

    /** Runs the main looper for about ms milliseconds and returns what reached the page. */
    public List<Result> pump(long ms) {
        List<Result> results = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            drain(results);
            if (ms > 0) sleep();
        } while (System.currentTimeMillis() < end);
        return results;
    }

    /** Waits up to timeoutMs for the callback's last result (one without keepCallback). */
    public List<Result> await(String callbackId, long timeoutMs) {
        List<Result> results = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            drain(results);
            for (Result r : results) {
                if (r.callbackId.equals(callbackId) && !r.keep) return results;
            }
            sleep();
        }
        return results;
    }

    /** exec, then the callback's results. */
    public List<Result> call(String service, String action, String jsonArgs) {
        return await(exec(service, action, jsonArgs), 10000);
    }

    private void drain(List<Result> into) {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            into.add(new Result("", -2, ShadowToast.getTextOfLatestToast(), false));
        }
        try {
            synchronized (queue) {
                LinkedList<?> messages = (LinkedList<?>) field(NativeToJsMessageQueue.class, "queue").get(queue);
                for (Object message : messages) {
                    String id = (String) field(message.getClass(), "jsPayloadOrCallbackId").get(message);
                    PluginResult result = (PluginResult) field(message.getClass(), "pluginResult").get(message);
                    into.add(result == null ? new Result("", -1, id, false)
                            : new Result(id, result.getStatus(), result.getMessage(), result.getKeepCallback()));
                }
                messages.clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The user taps the app's notification of that id: its content intent is sent. */
    public List<Result> clickNotification(int id) throws Exception {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id).contentIntent.send();
        return pump(500);
    }

    /** A fresh start from the activity intent the app started last outside an activity (e.g. a receiver). */
    public Page relaunch() {
        return new Page(shadowOf((Application) app).getNextStartedActivity());
    }

    /** Installs a package with the given meta-data on the host's package manager. */
    public void install(String packageName, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void uninstall(String packageName) {
        shadowOf(app.getPackageManager()).removePackage(packageName);
    }

    /** Another app answers the oldest activity the app started for a result. */
    public List<Result> answer(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return pump(200);
    }

    /** The host opens the activity the app started last. */
    public Activity follow() {
        return start(shadowOf((Application) app).getNextStartedActivity());
    }

    /** A tap on the view of that id name (or on its child at index) in the current screen or its popup. */
    public void click(String idName, int index) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = current.findViewById(id);
        PopupWindow popup = shadowOf((Application) app).getLatestPopupWindow();
        if (view == null && popup != null) {
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
            view = content.findViewById(id);
        }
        if (index >= 0) view = ((ViewGroup) view).getChildAt(index);
        view.performClick();
    }
}
