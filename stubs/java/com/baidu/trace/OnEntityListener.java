// Stand-in for the Baidu trace SDK's com.baidu.trace.OnEntityListener: the answers of entity queries.
package com.baidu.trace;

public abstract class OnEntityListener {
    public abstract void onRequestFailedCallback(String message);

    public void onQueryEntityListCallback(String message) {
    }
}
