// Stand-in for the RongCloud IM SDK's io.rong.imlib.IRongCallback (the send callback type only).
package io.rong.imlib;

public interface IRongCallback {
    interface ISendMessageCallback {
    }
}
