/*
 * Copies a CustomMessage_03's send, receive and extra strings into a flat object, with null
 * replaced by an empty string in each.
 */
package io.rong.imkit.translation;

import com.zalrevio.plugin.rongyun.common.translation.TranslatedMessageContent;

import io.rong.imkit.custom_message.CustomMessage_03;
import io.rong.imlib.model.MessageContent;

public class TranslatedCustomMessage_03 extends TranslatedMessageContent {
    private String send;
    private String receive;
    private String extra;

    public TranslatedCustomMessage_03(MessageContent content) {
        // The argument must be a CustomMessage_03; any other type throws ClassCastException here.
        CustomMessage_03 message = (CustomMessage_03) content;
        this.send = message.getSend()==null ? "" : message.getSend();
        this.receive = message.getReceive()==null ? "" : message.getReceive();
        this.extra = message.getExtra()==null ? "" : message.getExtra();
    }
}
