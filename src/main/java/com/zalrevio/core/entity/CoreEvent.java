/*
 * An event carrying a code and a message, posted to the default EventBus for the subscribers of
 * CoreEvent.
 */
package com.zalrevio.core.entity;

import org.greenrobot.eventbus.EventBus;

/**
 * An app-wide event on EventBus.
 */
public class CoreEvent {
    public final int code;
    public final String msg;

    public CoreEvent(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static void post(int code, String msg) {
        // Delivered only to subscribers registered on the default bus.
        EventBus.getDefault().post(new CoreEvent(code, msg));
    }
}
