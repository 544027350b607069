// Stand-in for the Razor analytics agent (com.wbtech.ums.UmsAgent): it keeps, for the app key it
// was given, each activity's session (resume time, pause time) and logs it. It sends nothing.
package com.wbtech.ums;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UmsAgent {
    private static final String TAG = "UmsAgent";

    /** One activity's stay on screen; paused is 0 while it is still resumed. */
    private static class Session {
        public final String activity;
        public final long resumed;
        public long paused;

        Session(String activity, long resumed) {
            this.activity = activity;
            this.resumed = resumed;
        }
    }

    private static String appKey;
    private static final List<Session> sessions = new ArrayList<>();

    public static synchronized void init(Context context, String url, String key) {
        appKey = key;
        sessions.clear();
        Log.i(TAG, "init key " + key + " at " + url);
    }

    public static synchronized void onResume(Activity activity) {
        sessions.add(new Session(activity.getClass().getName(), System.currentTimeMillis()));
    }

    public static synchronized void onPause(Activity activity) {
        String name = activity.getClass().getName();
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session s = sessions.get(i);
            if (s.activity.equals(name) && s.paused == 0) {
                s.paused = System.currentTimeMillis();
                Log.i(TAG, "session " + name + " resumed " + s.resumed + " paused " + s.paused + " (key " + appKey + ")");
                return;
            }
        }
    }
}
