/*
 * A foreground service whose notification shows a text given at start; start and stop are its
 * static entry points. Each start command creates the notification channel on Android 8 and later.
 * It then puts the service in the foreground, with the app's label as title. START_STICKY asks the
 * system to restart it if the process is killed.
 */
package com.zalrevio.plugin.baidu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

/**
 * Foreground service that keeps the process, and with it the trace, alive while tracing, showing the given text.
 */
public class KeepAliveService extends Service {
    private static final String EXTRA_TEXT = "text";
    private static final String CHANNEL = "keep_alive";
    /**
     * startForeground rejects an id of 0, so this nonzero id is accepted.
     */
    private static final int NOTIFICATION_ID = -1;

    public static void start(Context context, String text) {
        // startForegroundService requires the service to call startForeground soon after starting,
        // which onStartCommand does on every start.
        ContextCompat.startForegroundService(context, new Intent(context, KeepAliveService.class).putExtra(EXTRA_TEXT, text));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26; creating an existing channel again only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(intent == null ? null : intent.getStringExtra(EXTRA_TEXT))
                .setOngoing(true)
                .build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
