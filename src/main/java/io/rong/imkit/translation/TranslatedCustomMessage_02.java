package io.rong.imkit.translation;

import com.zalrevio.plugin.rongyun.common.translation.TranslatedMessageContent;

import io.rong.imkit.custom_message.CustomMessage_02;
import io.rong.imlib.model.MessageContent;

public class TranslatedCustomMessage_02 extends TranslatedMessageContent {
    private String content;
    private String tip;
    private String portraitUri;

    /**
     * Throws ClassCastException unless content is a CustomMessage_02. Each null field is stored as
     * "".
     */
    public TranslatedCustomMessage_02(MessageContent content) {
        CustomMessage_02 message_resp = (CustomMessage_02) content;
        this.content = message_resp.getContent()==null ? "" : message_resp.getContent();
        this.tip = message_resp.getTip()==null ? "" : message_resp.getTip();
        this.portraitUri = message_resp.getPortraitUri()==null ? "" : message_resp.getPortraitUri();
    }
}
