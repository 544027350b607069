package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.VideoView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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

    public Page() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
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
        try { // the request is over, as the system's answer ends it: the screen may ask again
            field(Activity.class, "mHasCurrentPermissionsRequest").setBoolean(current, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    // Issue #10: the user's taps on the current screen, the camera's and gallery's answers, the
    // network and the end of a video.

    /** The current screen's views that pass the test, depth first. */
    private static void find(View view, java.util.function.Predicate<View> test, List<View> into) {
        if (test.test(view)) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), test, into);
        }
    }

    /** The view on screen that passes the test: its parent shows (itself may be hidden). */
    private View onScreen(java.util.function.Predicate<View> test) {
        List<View> views = new ArrayList<>();
        find(current.getWindow().getDecorView(), test, views);
        for (View view : views) {
            View parent = (View) view.getParent();
            if (parent.isShown() && parent.getGlobalVisibleRect(new Rect())) return view;
        }
        throw new IllegalStateException("not on screen");
    }

    /** The view with that id name on screen (in a pager, on the page shown). */
    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return onScreen(v -> v.getId() == id);
    }

    /** The user taps (or long-presses) the view with that id name on screen. */
    public void click(String idName, boolean longPress) {
        View view = view(idName);
        if (longPress) view.performLongClick();
        else view.performClick();
    }

    /** The user picks the item at which in the dialog shown last. */
    public void choose(int which) {
        ListView list = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
    }

    /** The user swipes the pager on screen to the page at position. */
    public void swipe(int position) {
        ((ViewPager) onScreen(v -> v instanceof ViewPager)).setCurrentItem(position, false);
    }

    /**
     * The camera or the gallery answers the current screen's last request: the camera writes a
     * new picture to EXTRA_OUTPUT, the gallery hands back a media row whose DATA is a new picture.
     */
    public void answer(boolean ok) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(current).getNextStartedActivityForResult();
        Intent data = null;
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        if (ok && MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            try (OutputStream out = app.getContentResolver().openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } else if (ok) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "gallery" + (++nextId) + ".jpg");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Uri uri = Uri.parse("content://media/external/images/media/" + nextId);
            shadowOf(current.getContentResolver()).setCursor(uri, new BaseCursor() {
                @Override public int getColumnIndexOrThrow(String column) { return 0; }
                @Override public boolean moveToFirst() { return true; }
                @Override public String getString(int column) { return file.getPath(); }
                @Override public void close() { }
            });
            data = new Intent().setData(uri);
        }
        shadowOf(current).receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The device moves to wifi, mobile or none, and says so by broadcast. */
    public void network(String type) {
        NetworkInfo info = type.equals("none") ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The video on screen reaches its end. */
    public void endVideo() {
        VideoView video = (VideoView) onScreen(v -> v instanceof VideoView);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
    }
}
