/*
 * Reads the active network from ConnectivityManager to tell whether there is no connection, or
 * whether the connection is mobile data.
 */
package com.zalrevio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetWorkUtils {
    private NetWorkUtils() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager there is no network info, which counts as no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean noNetwork(Context context) {
        NetworkInfo info = activeNetwork(context);
        // A network that is present but not yet connected also counts as none.
        return info == null || !info.isConnected();
    }

    public static boolean isMobile(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Wi-Fi or any other connected type gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
