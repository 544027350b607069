package com.zalrevio.plugin.rongyun;

import com.zalrevio.plugin.rongyun.common.translation.TranslatedMessage;

/**
 * The IM client of the last connect, and the received-message model the page gets.
 */
public class RongCloudLibPlugin {
    public static io.rong.imlib.RongIMClient mRongClient;

    /** {"left": messages still to come, "message": the message}. */
    public static class ReceiveMessageModel {
        private int left;
        private TranslatedMessage message;

        public ReceiveMessageModel(int left, TranslatedMessage message) {
            this.left = left;
            this.message = message;
        }
    }
}
