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

    /**
     * Throws ClassCastException unless content is a CustomMessage_01.
     */
    public TranslatedCustomMessage_01(MessageContent content) {
        CustomMessage_01 message_resp = (CustomMessage_01) content;
        // Each null string field becomes "", so the translated copy never holds null strings. The
        // two flags are copied as they are.
        this.title = message_resp.getTitle()==null?"":message_resp.getTitle();
        this.content = message_resp.getContent()==null ? "" : message_resp.getContent();
        this.image = message_resp.getImage()==null ? "" : message_resp.getImage();
        this.meta = message_resp.getMeta()==null ? "" : message_resp.getMeta();
        this.from = message_resp.getFrom()==null ? "" : message_resp.getFrom();
        this.sendshow = message_resp.isSendshow() ;
        this.receiveshow = message_resp.isReceiveshow() ;
        this.extra = message_resp.getExtra()==null ? "" : message_resp.getExtra();
        this.option = message_resp.getOption()==null ? "" : message_resp.getOption();
    }
}
