/*
 * Keeps one shared stack of activities: screens push themselves on and pop themselves off, and
 * currentActivity peeks at the newest.
 */
package com.zalrevio.plugin.rongyun.util;

import android.app.Activity;

import java.util.Stack;

/**
 * The chat screens that are open, the newest on top.
 */
public class ActivityStackManagerUtils {
    private static final ActivityStackManagerUtils instance = new ActivityStackManagerUtils();
    private final Stack<Activity> activities = new Stack<>();

    public static ActivityStackManagerUtils getActivityStackManager() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.push(activity);
    }

    public void popActivity(Activity activity) {
        // Removes that activity wherever it sits in the stack, not only at the top.
        activities.remove(activity);
    }

    public Activity currentActivity() {
        // Returns null when nothing has been pushed, instead of throwing as peek would on an empty
        // stack.
        return activities.isEmpty() ? null : activities.peek();
    }
}
