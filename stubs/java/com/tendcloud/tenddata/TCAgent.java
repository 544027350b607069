// Stand-in for the TalkingData agent (com.tendcloud.tenddata.TCAgent): it keeps, for the key and
// channel it was given, the events it is handed with their label and parameters. It sends nothing.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TCAgent {
    private static final String TAG = "TCAgent";

    /** One recorded event; params is null when none were given. */
    public static class Event {
        public final String id;
        public final String label;
        public final Map<String, Object> params;

        Event(String id, String label, Map<String, Object> params) {
            this.id = id;
            this.label = label;
            this.params = params;
        }
    }

    private static String appKey;
    private static String channel;
    private static boolean reportUncaughtExceptions;
    private static final List<Event> events = new ArrayList<>();

    public static synchronized void init(Context context, String key, String channelId) {
        appKey = key;
        channel = channelId;
        events.clear();
        Log.i(TAG, "init key " + key + " channel " + channelId);
    }

    public static synchronized void setReportUncaughtExceptions(boolean report) {
        reportUncaughtExceptions = report;
    }

    public static void onEvent(Context context, String id, String label) {
        record(new Event(id, label, null));
    }

    public static void onEvent(Context context, String id, String label, Map<String, Object> params) {
        record(new Event(id, label, new HashMap<>(params)));
    }

    private static synchronized void record(Event event) {
        events.add(event);
        Log.i(TAG, "event " + event.id + " label " + event.label + " params " + event.params);
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    public static synchronized String getChannel() {
        return channel;
    }

    public static synchronized boolean isReportUncaughtExceptions() {
        return reportUncaughtExceptions;
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
