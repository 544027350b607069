package com.zalrevio.plugin.bugly;

import android.app.Application;
import android.content.Context;

import com.zalrevio.core.base.AppInit;
import com.zalrevio.plugin.MBugly;

/**
 * Starts crash reporting with the app, through MBugly's own start.
 */
public class AppInitImpl implements AppInit {
    @Override
    public void onCreate(Application app) {
        new MBugly().onCreate();
    }

    @Override
    public void attachBaseContext(Context base) {
    }
}
