package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalrevio.core.entity.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.WebFinishedObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

public class DaemonActivity extends CordovaActivity {
    /**
     * Request code for the splash screen; onActivityResult matches on it to start the permission
     * step.
     */
    private static final int REQUEST_DAEMON_INIT = 10101;
    /**
     * Request code for the permission dialog, matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_SYS = 10501;

    private AppPrefs appPrefs;
    /**
     * Set on the first onPageFinished message, so the background switch and the load check run
     * once per activity instance.
     */
    private boolean isPageFinished;

    /**
     * Collects the unzip and permission subscriptions so that onDestroy can cancel any that are
     * still pending.
     */
    private CompositeDisposable subscribe = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash runs only on a fresh start. A recreated activity (savedInstanceState not
        // null) skips it, and so also skips the permission request that its result leads to.
        super.onCreate(savedInstanceState);
        //初始化程序
        if (savedInstanceState == null) SplashActivity.start(this,REQUEST_DAEMON_INIT);
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);

        // If the intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes without
        // building its view or loading a page.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            //保证当前页面禁止截屏
            if (ResFinder.bool(this, "secure_protect"))
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);

            //处理推送消息
            if (getIntent() != null && getIntent().hasExtra("notify_content")) {
                // The payload is only stored here. MBDPush hands it to the page when the page
                // registers its push listener, then clears it.
                String notifyContent = getIntent().getStringExtra("notify_content");
                appPrefs.setPushData(notifyContent);
            }

            //已安装x5但未启用x5引擎时, 使用系统WebView
            if (appPrefs.isX5Install() && !appPrefs.isUseX5Engine()) {
                // Switches the engine back to the system WebView. This has to happen before
                // initView, which creates the engine from these preferences.
                preferences.set("webview", SystemWebViewEngine.class.getCanonicalName());
            }

            initView();
            showLocalWeb();
        }
    }

    /**
     * 初始化view
     */
    private void initView() {
        // The WebView fills its parent, and a generated id gives its view a unique id.
        appView = makeWebView();
        appView.getView().setId(ResFinder.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A zero id means the layout resource is absent, so the WebView becomes the whole content.
        // Otherwise the layout is shown and the WebView is added into its FrameLayout named
        // content.
        int layoutId = ResFinder.layoutId(this, "layout_debug_tools");
        if (layoutId == 0) {
            setContentView(appView.getView());
        } else {
            setContentView(layoutId);
            FrameLayout frameLayout = (FrameLayout) ResFinder.findViewById(this, "content");
            frameLayout.addView(appView.getView());
        }

        // init runs only once per WebView. The plugin manager is handed to the Cordova interface
        // after init, so it exists by then.
        if (!appView.isInitialized())
            appView.init(cordovaInterface, pluginEntries, preferences);
        cordovaInterface.onCordovaInit(appView.getPluginManager());

        // The value is lower-cased with an English locale, so "Media" also matches; in that case
        // the hardware volume keys control the music stream.
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }

        // The background stays black until the first onPageFinished message turns it white in
        // onMessage.
        appView.getView().setBackgroundColor(Color.BLACK);
        appView.getView().requestFocusFromTouch();
    }

    /**
     * 加载前端页面到WebView
     */
    private void showLocalWeb() {
        final String localWebVersion = appPrefs.getLocalWebVersion();
        final String appVersion = SystemHelper.getVersionName(this);

        Timber.d("localWebVersion: %s, appVersion: %s", localWebVersion, appVersion);
        final String wwwDir = FileManager.getWwwDir(this);

        File webFile = new File(wwwDir, "index.html");
        final String url = "file://" + webFile.getPath();
        if (TextUtils.isEmpty(localWebVersion) || !localWebVersion.equals(appVersion)
                || !webFile.exists()) {
            // Opening and unpacking the archive run on an io thread. The result is handled on the
            // main thread, where loadUrl is called.
            subscribe.add(Observable.just(wwwDir)
                    .map(new Function<String, Boolean>() {
                        @Override
                        public Boolean apply(@NonNull String cacheRoot) throws Exception {
                            InputStream is = getAssets().open("www.zip");
                            return FileManager.unZip(is, cacheRoot);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(@NonNull Boolean aBoolean) {
                            if (aBoolean) {
                                // The version is recorded only after a successful unzip, so a
                                // failed unzip is retried on the next start. A failure, or an
                                // error opening or unzipping the archive, falls back to launchUrl.
                                appPrefs.setLocalWebVersion(appVersion);
                                loadUrl(url);
                            } else {
                                loadUrl(launchUrl);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) {
                            loadUrl(launchUrl);
                        }
                    }));
        } else {
            loadUrl(url);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the splash request is handled here. A result other than RESULT_OK skips the
        // permission request.
        switch (requestCode) {
            case REQUEST_DAEMON_INIT: {
                if (resultCode == Activity.RESULT_OK) {
                    priorityPermissions();
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_SYS: {
                // The break leaves only the loop, so one denial posts the 1200 event once, however
                // many permissions were refused. An empty result array, as from a cancelled
                // dialog, posts nothing.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        CoreEvent.post(1200, "权限获取失败");
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * 权限获取
     * 申请配置中声明但尚未授予的权限
     */
    private void priorityPermissions() {
        //获取权限表
        subscribe.add(Observable.just(preferences.getAll())
                .map(new Function<Map<String, String>, List<String>>() {
                    @Override
                    public List<String> apply(@NonNull Map<String, String> map) {
                        // Each preference whose key starts with android_permission adds its value
                        // as a permission name. Values are not deduplicated, so two keys naming
                        // the same permission list it twice.
                        List<String> permissions = new ArrayList<>();
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            if (entry.getKey().startsWith("android_permission")) {
                                permissions.add(entry.getValue());
                            }
                        }
                        return permissions;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(@NonNull List<String> permissions) {
                        List<String> deniedPermissions = new ArrayList<>();
                        for (String permission : permissions) {
                            // Only permissions not yet granted are requested, and no dialog
                            // appears when all of them are already granted.
                            if (PackageManager.PERMISSION_GRANTED
                                    != ActivityCompat.checkSelfPermission(DaemonActivity.this, permission))
                                deniedPermissions.add(permission);
                        }

                        if (!deniedPermissions.isEmpty()) {
                            ActivityCompat.requestPermissions(DaemonActivity.this,
                                    deniedPermissions.toArray(new String[deniedPermissions.size()]),
                                    REQUEST_PERMISSION_SYS);
                        }
                    }
                }));
    }

    @Override
    public void onDestroy() {
        // Disposing before super.onDestroy stops pending unzip or permission callbacks from
        // reaching the destroyed activity.
        if (subscribe != null) subscribe.dispose();

        super.onDestroy();
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Only the first onPageFinished message acts here. Every message, including that one, is
        // still passed on to super.onMessage.
        if (!isPageFinished && "onPageFinished".equals(id)) {
            appView.getView().setBackgroundColor(Color.WHITE);
            //每1s检测一次页面是否加载完成, 最多检测20次
            Observable.interval(0, 1, TimeUnit.SECONDS).take(20)
                    .subscribe(new WebFinishedObserver(appView.getView(), subscribe));
            isPageFinished = true;
        }
        return super.onMessage(id, data);
    }
}
