package com.zalrevio.core;

import android.app.Application;
import android.content.Context;

import com.zalrevio.checkqualitygemdalebeta.BuildConfig;
import com.zalrevio.core.base.AppInit;

import timber.log.Timber;

/**
 * The app's Application: it runs every AppInit.options entry.
 */
public class MApplication extends Application {
    private static MApplication application;

    public static MApplication getApplication() {
        return application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Set before the init entries run, so they can already reach the instance through
        // getApplication.
        application = this;
        for (AppInit init : AppInit.options) {
            init.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Planted before the init entries' onCreate, so their logs show in debug builds.
        if (BuildConfig.DEBUG) Timber.plant(new Timber.DebugTree());
        for (AppInit init : AppInit.options) {
            init.onCreate(this);
        }
    }
}
