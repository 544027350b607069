// Stand-in for the Baidu trace SDK's com.baidu.trace.Trace: one entity's trace in one service.
package com.baidu.trace;

import android.content.Context;

public class Trace {
    final long serviceId;
    final String entityName;
    /** 0 and 1 gather without uploading; 2 gathers and uploads. */
    final int traceType;

    public Trace(Context context, long serviceId, String entityName, int traceType) {
        this.serviceId = serviceId;
        this.entityName = entityName;
        this.traceType = traceType;
    }
}
