/*
 * Starts crash reporting when the plugin is initialized, choosing the app id from a
 * colon-separated string resource according to the current build type.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.L;
import com.zalrevio.core.MApplication;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.ResourceUtils;
import com.tencent.bugly.crashreport.CrashReport;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class MBugly extends MCordovaPlugin {
    private static final String TAG = "MBugly";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        onCreate();
    }

    public void onCreate() {
        String rid = "bugly_appid";
        // The resource is looked up by name at runtime and must hold at least four colon-separated
        // ids.
        String[] separate = MApplication.getApplication()
                .getResources()
                .getString(ResourceUtils.string(MApplication.getApplication(), rid))
                .split(":");

        String appid;
        // Index by build type: release 3, remote 0, beta 2, anything else 1. Release is checked
        // first, so it wins if several flags are true; for example, "a:b:c:d" in a release build
        // gives "d".
        if (MBuildConfig.isRelease()) {
            appid = separate[3];
        } else if (MBuildConfig.isRemote()) {
            appid = separate[0];
        } else if (MBuildConfig.isBeta()) {
            appid = separate[2];
        } else {
            appid = separate[1];
        }
        CrashReport.initCrashReport(
                MApplication.getApplication(),
                appid,
                false);

        L.d(TAG, "bugly初始化成功");
    }
}
