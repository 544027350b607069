// Stand-in for the Baidu trace SDK's com.baidu.trace.OnStartTraceListener.
package com.baidu.trace;

public interface OnStartTraceListener {
    /** code 0 once the trace service runs. */
    void onTraceCallback(int code, String message);

    void onTracePushCallback(byte type, String message);
}
