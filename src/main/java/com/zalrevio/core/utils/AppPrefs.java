/*
 * Gets and sets app values stored under fixed keys in PrefsUtils' file, using MApplication's
 * context, so it only works once the Application is attached.
 */
package com.zalrevio.core.utils;

import com.zalrevio.core.MApplication;
import com.zalrevio.core.util.PrefsUtils;

/**
 * The app's stored values, kept through PrefsUtils.
 */
public class AppPrefs {
    /**
     * These strings are the stored keys; renaming one loses the values saved under the old name.
     */
    private static final String LOCAL_WEB_VERSION = "localWebVersion";
    private static final String PUSH_DATA = "pushData";
    private static final String X5_INSTALL = "x5Install";
    private static final String USE_X5_ENGINE = "useX5Engine";

    public String getLocalWebVersion() {
        // "" when no version has been stored yet.
        return PrefsUtils.getString(MApplication.getApplication(), LOCAL_WEB_VERSION);
    }

    public void setLocalWebVersion(String version) {
        PrefsUtils.putString(MApplication.getApplication(), LOCAL_WEB_VERSION, version);
    }

    public String getPushData() {
        // "" when nothing has been stored yet.
        return PrefsUtils.getString(MApplication.getApplication(), PUSH_DATA);
    }

    public void setPushData(String pushData) {
        PrefsUtils.putString(MApplication.getApplication(), PUSH_DATA, pushData);
    }

    public boolean isX5Install() {
        // False until true is stored under this key, which this class never writes.
        return PrefsUtils.getBoolean(MApplication.getApplication(), X5_INSTALL);
    }

    public boolean isUseX5Engine() {
        // False until true is stored under this key, which this class never writes.
        return PrefsUtils.getBoolean(MApplication.getApplication(), USE_X5_ENGINE);
    }
}
