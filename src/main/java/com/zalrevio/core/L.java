/*
 * Logging helpers that set the tag on Timber and pass the message on; nothing is printed unless a
 * Timber tree is planted.
 */
package com.zalrevio.core;

import timber.log.Timber;

/**
 * 日志工具, 经由 Timber 输出 (MApplication 在调试构建中种下 DebugTree)
 */
public final class L {
    private L() {
    }

    public static void v(String tag, String msg) {
        Timber.tag(tag).v(msg);
    }

    public static void d(String tag, String msg) {
        Timber.tag(tag).d(msg);
    }

    public static void i(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    public static void e(String tag, String msg) {
        Timber.tag(tag).e(msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Timber.tag(tag).e(t, msg);
    }
}
