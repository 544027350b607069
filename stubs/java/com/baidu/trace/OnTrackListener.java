// Stand-in for the Baidu trace SDK's com.baidu.trace.OnTrackListener: the custom attributes of each gathered point and
// the answers of history queries.
package com.baidu.trace;

import java.util.Map;

public abstract class OnTrackListener {
    public abstract void onRequestFailedCallback(String message);

    /** Attributes stored with each gathered point; none by default. */
    public Map onTrackAttrCallback() {
        return null;
    }

    public void onQueryHistoryTrackCallback(String message) {
    }
}
