// Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk): the switch of the SDK's debug log, which the
// stand-in does not have.
package com.sina.weibo.sdk.utils;

public final class LogUtil {
    private LogUtil() {
    }

    public static void enableLog() {
    }
}
