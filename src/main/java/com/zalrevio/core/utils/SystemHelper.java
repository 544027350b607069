/*
 * Reads the app's own version name from the package manager; an empty string is returned if the
 * package is not found.
 */
package com.zalrevio.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class SystemHelper {
    private SystemHelper() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
