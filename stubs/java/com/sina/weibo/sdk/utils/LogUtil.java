// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the switch of the SDK's debug log.
package com.sina.weibo.sdk.utils;

public final class LogUtil {
    public static boolean sIsLogEnable;

    private LogUtil() {
    }

    public static void enableLog() {
        sIsLogEnable = true;
    }
}
