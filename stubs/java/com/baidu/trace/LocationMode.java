// Stand-in for the Baidu trace SDK's com.baidu.trace.LocationMode: which providers the trace gathers from.
package com.baidu.trace;

public enum LocationMode {
    /** GPS, else network. */
    High_Accuracy,
    /** Network only. */
    Battery_Saving,
    /** GPS only. */
    Device_Sensors
}
