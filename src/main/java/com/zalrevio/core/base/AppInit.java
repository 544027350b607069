/*
 * Hooks that take the Application in onCreate and the base Context in attachBaseContext; options
 * holds the one registered implementation.
 */
package com.zalrevio.core.base;

import android.app.Application;
import android.content.Context;

import com.zalrevio.plugin.bugly.AppInitImpl;

/**
 * Application初始化接口
 */
public interface AppInit {
    AppInit[] options = new AppInit[]{
            new AppInitImpl()
    };

    void onCreate(Application app);

    void attachBaseContext(Context base);
}
