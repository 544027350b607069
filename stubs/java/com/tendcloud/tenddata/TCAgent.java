// Stand-in for the TalkingData agent (com.tendcloud.tenddata.TCAgent): it logs the key and channel
// it was given and the events it is handed with their label and parameters. It sends nothing.
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TCAgent {
    private static final String TAG = "TCAgent";

    public static void init(Context context, String key, String channelId) {
        Log.i(TAG, "init key " + key + " channel " + channelId);
    }

    public static void setReportUncaughtExceptions(boolean report) {
        Log.i(TAG, "report uncaught exceptions " + report);
    }

    public static void onEvent(Context context, String id, String label) {
        record(id, label, null);
    }

    public static void onEvent(Context context, String id, String label, Map<String, Object> params) {
        record(id, label, params);
    }

    private static void record(String id, String label, Map<String, Object> params) {
        Log.i(TAG, "event " + id + " label " + label + " params " + params);
    }
}
