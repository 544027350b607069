/*
 * Initialises the UmsAgent analytics agent with a key chosen by build type, then forwards activity
 * resume and pause events to it through an application-level lifecycle listener that onDestroy
 * unregisters.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zalrevio.core.L;
import com.zalrevio.core.MApplication;
import com.zalrevio.core.MBuildConfig;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.util.ResourceUtils;
import com.wbtech.ums.UmsAgent;

public class MRazor extends MCordovaPlugin {

    private String[] permissions = new String[]{
            "android.permission.READ_PHONE_STATE",
            "android.permission.ACCESS_FINE_LOCATION",
    };
    private static final String TAG = "MRazor";
    private String baseUrl;
    private String key;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        // The string resource must hold at least four colon-separated keys; fewer makes the index
        // lookup below throw ArrayIndexOutOfBoundsException. The build type picks one: index 3 for
        // release, 0 for remote, 2 for beta, 1 otherwise. For example, "k0:k1:k2:k3" in a beta
        // build gives "k2".
        String[] appkey = getContext().getString(ResourceUtils.string(getContext(), "razor_appkey")).split(":");
        baseUrl = "https://analytics.example/ums";
        // The checks run in this order, so if more than one build flag is true, the first match
        // decides the key.
        if (MBuildConfig.isRelease()) {
            key = appkey[3];
        } else if (MBuildConfig.isRemote()) {
            key = appkey[0];
        } else if (MBuildConfig.isBeta()) {
            key = appkey[2];
        } else {
            key = appkey[1];
        }
        // init is called before the listener is registered, so no onResume or onPause from this
        // plugin can reach the agent before init.
        UmsAgent.init(getContext(), baseUrl, key);
        L.d(TAG, "MRazor初始化完成");

        // Registered on the application, so resume and pause of every activity are reported. A new
        // listener is added each time this runs, and onDestroy removes it.
        MApplication.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            // Only resume and pause are forwarded to the agent; the other lifecycle hooks are left
            // empty.
            @Override
            public void onActivityResumed(Activity activity) {
                UmsAgent.onResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                UmsAgent.onPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the instance stored in lifecycleCallbacks, which is the one the latest
        // pluginInitialize registered.
        MApplication.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
