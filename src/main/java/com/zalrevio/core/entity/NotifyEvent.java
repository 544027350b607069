package com.zalrevio.core.entity;

import org.greenrobot.eventbus.EventBus;

/**
 * A push event on EventBus: a notification received or clicked, a pass-through message, or an
 * error, with its content.
 */
public class NotifyEvent {
    public enum Type {
        RECEIVE, TRANSPARENT, CLICKED, ERROR
    }

    public final Type type;
    public final String content;

    public NotifyEvent(Type type, String content) {
        this.type = type;
        this.content = content;
    }

    public static void post(Type type, String content) {
        EventBus.getDefault().post(new NotifyEvent(type, content));
    }
}
