/*
 * Stand-in for the Baidu push SDK's PushManager: startWork is the client's request to the push
 * service (another process, then the push server) to bind this app with its api key. Here the
 * request is logged; the bind result comes back, as from the real service, as a
 * PushMessageReceiver.ACTION_RECEIVE broadcast that a run or test sends.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.Log;

public class PushManager {
    public static void startWork(Context context, int loginType, String apiKey) {
        Log.i(PushMessageReceiver.TAG, "startWork " + context.getPackageName() + " loginType " + loginType + " apiKey " + apiKey);
    }
}
