package com.zalrevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Plays the host and the page under Robolectric: boots the app from its launcher intent, runs the
 * screens it starts, hands bridge calls to PluginManager.exec and collects what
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
    private Intent launch;
    private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** The screens in the app started for a result, each with the start that asked for it. */
    private final Map<Activity, Request> requests = new java.util.HashMap<>();
    /** Starts for a result that went to another app or the system, the latest last. */
    private final LinkedList<Request> outside = new LinkedList<>();

    /** A start for a result: the screen that asked and the intent it started. */
    private static class Request {
        final Activity starter;
        final Intent intent;

        Request(Activity starter, Intent intent) {
            this.starter = starter;
            this.intent = intent;
        }
    }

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
        follow();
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

    /** Starts a declared activity by intent, as the system does. */
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            started.add(controller);
            return current = controller.get();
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
        // the request is over, as the system's answer tells the activity: later requests are not refused
        org.robolectric.util.ReflectionHelpers.setField(current, "mHasCurrentPermissionsRequest", false);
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
            runServices();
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
            runServices();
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

    /** Plays the system for services: runs those started, destroys those stopped, lists the running ones. */
    public void runServices() {
        Intent intent;
        boolean changed = false;
        while ((intent = shadowOf((android.app.Application) app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue; // another app's
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(intent.toString(), e);
                }
                services.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, 1);
            changed = true;
        }
        while ((intent = shadowOf((android.app.Application) app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent());
            if (service != null) service.destroy();
            changed = true;
        }
        if (!changed) return;
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ComponentName name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            info.started = true;
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** The device's last fix from the provider, taken now. */
    public void setLocation(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
    }

    /** The host gets a back camera. */
    public static void addCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * The screen's camera delivers one NV21 preview frame: a QR code of the text in its middle,
     * or a blank frame for null. The preview surface is shown first, once.
     */
    public static void previewFrame(Activity screen, String text) throws Exception {
        Camera camera = null;
        for (Field f : screen.getClass().getDeclaredFields()) {
            if (f.getType() == Camera.class) camera = (Camera) field(screen.getClass(), f.getName()).get(screen);
        }
        ShadowCamera shadow = shadowOf(camera);
        if (!shadow.isPreviewing()) {
            SurfaceView view = surfaceView(screen.getWindow().getDecorView());
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 200);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int left = (size.width - 200) / 2, top = (size.height - 200) / 2;
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 200; x++) frame[(top + y) * size.width + left + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadow.invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SurfaceView surfaceView(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = surfaceView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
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

    /** The user taps the app's notification of that id: its content intent is sent. */
    public List<Result> clickNotification(int id) throws Exception {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id).contentIntent.send();
        return pump(500);
    }

    /**
     * A fresh start from the activity intent the app started last outside an activity (e.g. a
     * receiver), passing over permission requests; from the launcher intent when there is none.
     */
    public Page relaunch() {
        Intent next = launch;
        while (next == null && (next = shadowOf((Application) app).getNextStartedActivity()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) next = null;
        return new Page(next);
    }

    /** Installs a package at a version, with the given meta-data, on the host's package manager. */
    public void install(String packageName, int versionCode, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public void uninstall(String packageName) {
        shadowOf(app.getPackageManager()).removePackage(packageName);
    }

    /** Another app or the system answers the latest start for a result that went to it. */
    public List<Result> answer(int resultCode, Intent data) {
        Request request = lastOutside();
        shadowOf(request.starter).receiveResult(request.intent, resultCode, data);
        return pump(200);
    }

    private Request lastOutside() {
        follow();
        if (outside.isEmpty()) throw new IllegalStateException("nothing waits for an answer");
        return outside.removeLast();
    }

    /**
     * The system's part after the app asked for screens: the ones it started in the app are
     * started once, the launcher screen brought forward, the finished ones destroyed with their
     * result handed to the screen that started them for one, and the app's task reports its top
     * screen. Returns what the app asked for, other apps' screens included.
     */
    public List<Intent> follow() {
        List<Intent> intents = new ArrayList<>();
        boolean changed = true;
        while (changed) {
            changed = false;
            LinkedList<ShadowActivity.IntentForResult> starts = new LinkedList<>();
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) starts.addFirst(next);
            shadowOf((Application) app).clearNextStartedActivities(); // the same starts, listed again
            for (ShadowActivity.IntentForResult start : starts) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(start.intent.getAction())) continue; // answerPermissions
                intents.add(start.intent);
                changed = true;
                Request request = start.requestCode < 0 ? null : new Request(starter(), start.intent);
                android.content.pm.ResolveInfo info = app.getPackageManager().resolveActivity(start.intent, 0);
                if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                    if (request != null) outside.add(request);
                } else if (info.activityInfo.name.equals(activity.getClass().getName())) {
                    launch = start.intent; // for relaunch
                    for (ActivityController<? extends Activity> c : started) c.get().finish();
                } else {
                    Activity screen = start(new Intent(start.intent).setClassName(app, info.activityInfo.name));
                    if (request != null) requests.put(screen, request);
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(started)) {
                Activity screen = c.get();
                if (!screen.isFinishing()) continue;
                c.pause().stop().destroy();
                started.remove(c);
                Request request = requests.remove(screen);
                if (request != null && !request.starter.isDestroyed()) {
                    shadowOf(request.starter).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                }
                changed = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        current = started.isEmpty() ? activity : started.get(started.size() - 1).get();
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.baseActivity = activity.getComponentName();
        task.topActivity = current.getComponentName();
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
        return intents;
    }

    /** The screen that has just started another for a result (Activity marks it), else the current one. */
    private Activity starter() {
        List<Activity> screens = new ArrayList<>();
        screens.add(activity);
        for (ActivityController<? extends Activity> c : started) screens.add(c.get());
        for (Activity screen : screens) {
            if (org.robolectric.util.ReflectionHelpers.<Boolean>getField(screen, "mStartedActivity")) {
                org.robolectric.util.ReflectionHelpers.setField(screen, "mStartedActivity", false);
                return screen;
            }
        }
        return current;
    }

    /**
     * The user taps the view with that id name on screen ("yes"/"no": the dialog's buttons;
     * "name:index": that view's child at index).
     */
    public List<Result> click(String idName) {
        String[] at = idName.split(":");
        if (at.length > 1) {
            ((ViewGroup) shown(at[0])).getChildAt(Integer.parseInt(at[1])).performClick();
        } else if (idName.equals("yes") || idName.equals("no")) {
            android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(idName.equals("yes") ? android.content.DialogInterface.BUTTON_POSITIVE : android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        } else {
            shown(idName).performClick();
        }
        return pump(0);
    }

    // The user's taps on the current screen, the camera's and gallery's answers, the
    // network and the end of a video.

    /** The current screen's views that pass the test, depth first. */
    private static void find(View view, java.util.function.Predicate<View> test, List<View> into) {
        if (test.test(view)) into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), test, into);
        }
    }

    /**
     * The last view on the current screen (or, when it has none, in its popup) that passes the
     * test; in a pager, one on the page shown (its parent shows; itself may be hidden).
     */
    private View onScreen(java.util.function.Predicate<View> test) {
        List<View> views = new ArrayList<>();
        find(current.getWindow().getDecorView(), test, views);
        PopupWindow popup = shadowOf((Application) app).getLatestPopupWindow();
        if (views.isEmpty() && popup != null && popup.isShowing()) {
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
            find(content, test, views);
        }
        if (views.isEmpty()) throw new IllegalArgumentException("no such view");
        View shown = views.get(views.size() - 1);
        for (View view : views) {
            if (!inPager(view)) shown = view;
            else if (((View) view.getParent()).isShown() && ((View) view.getParent()).getGlobalVisibleRect(new Rect())) shown = view;
        }
        return shown;
    }

    private static boolean inPager(View view) {
        for (android.view.ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof ViewPager) return true;
        }
        return false;
    }

    /** The view with that id name on screen. */
    public View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        return onScreen(v -> v.getId() == id);
    }

    /** The view with that id name on screen, where the user sees it: else none. */
    public View shown(String idName) {
        View view = find(idName);
        if (!view.isShown() || inPager(view) && !view.getGlobalVisibleRect(new Rect())) throw new IllegalArgumentException(idName + " is not shown");
        return view;
    }

    /** The user taps (or long-presses) the view with that id name on screen. */
    public void click(String idName, boolean longPress) {
        View view = shown(idName);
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
     * The camera or the gallery answers the latest request sent to it: the camera writes a
     * new picture to EXTRA_OUTPUT, the gallery hands back a media row whose DATA is a new picture.
     */
    public void answer(boolean ok) throws Exception {
        Request request = lastOutside();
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
            shadowOf(request.starter.getContentResolver()).setCursor(uri, new BaseCursor() {
                @Override public int getColumnIndexOrThrow(String column) { return 0; }
                @Override public int getColumnIndex(String column) { return 0; }
                @Override public boolean moveToFirst() { return true; }
                @Override public String getString(int column) { return file.getPath(); }
                @Override public void close() { }
            });
            data = new Intent().setData(uri);
        }
        shadowOf(request.starter).receiveResult(request.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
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
