// Stand-in for the Baidu trace SDK's com.baidu.trace.LBSTraceService: the service that runs while tracing and gathers
// the tracing client's fix every gather interval.
package com.baidu.trace;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LBSTraceService extends Service {
    /** The client whose startTrace started this service. */
    static volatile LBSTraceClient client;

    private LBSTraceClient tracing;
    private ScheduledExecutorService gatherer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (gatherer != null) gatherer.shutdownNow();
        final LBSTraceClient traced = tracing = client;
        if (traced == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        gatherer = Executors.newSingleThreadScheduledExecutor();
        gatherer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                traced.gather();
            }
        }, 0, traced.gatherInterval, TimeUnit.SECONDS);
        traced.started();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (gatherer != null) gatherer.shutdownNow();
        if (tracing != null) tracing.stopped();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
