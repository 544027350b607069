/*
 * Copies a CustomMessage_01 into a flat object of its nine fields, with each null text field
 * replaced by an empty string so every string field holds a value. The two flags are copied
 * unchanged.
 */
package io.rong.imkit.translation;

import com.zalrevio.plugin.rongyun.common.translation.TranslatedMessageContent;

import io.rong.imkit.custom_message.CustomMessage_01;
import io.rong.imlib.model.MessageContent;

public class TranslatedCustomMessage_01 extends TranslatedMessageContent {
    private String title;
    private String content;
    private String image;
    private String meta;
    private String from;
    private boolean sendshow;
    private boolean receiveshow;
    private String extra;
    private String option;

    public TranslatedCustomMessage_01(MessageContent content) {
        // The cast throws ClassCastException for any other MessageContent type, so callers must
        // pass a CustomMessage_01.
        CustomMessage_01 message = (CustomMessage_01) content;
        this.title = message.getTitle()==null?"":message.getTitle();
        this.content = message.getContent()==null ? "" : message.getContent();
        this.image = message.getImage()==null ? "" : message.getImage();
        this.meta = message.getMeta()==null ? "" : message.getMeta();
        this.from = message.getFrom()==null ? "" : message.getFrom();
        // The flags are copied as they are, with no empty-string default like the text fields get.
        this.sendshow = message.isSendshow() ;
        this.receiveshow = message.isReceiveshow() ;
        this.extra = message.getExtra()==null ? "" : message.getExtra();
        this.option = message.getOption()==null ? "" : message.getOption();
    }
}
