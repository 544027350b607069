/*
 * Copies a CustomMessage_02's content, tip and portrait URI into a flat object, turning each null
 * into an empty string.
 */
package io.rong.imkit.translation;

import com.zalrevio.plugin.rongyun.common.translation.TranslatedMessageContent;

import io.rong.imkit.custom_message.CustomMessage_02;
import io.rong.imlib.model.MessageContent;

public class TranslatedCustomMessage_02 extends TranslatedMessageContent {
    private String content;
    private String tip;
    private String portraitUri;

    public TranslatedCustomMessage_02(MessageContent content) {
        // Any other MessageContent type fails this cast with ClassCastException.
        CustomMessage_02 message = (CustomMessage_02) content;
        this.content = message.getContent()==null ? "" : message.getContent();
        this.tip = message.getTip()==null ? "" : message.getTip();
        // A missing portrait URI becomes empty text rather than null.
        this.portraitUri = message.getPortraitUri()==null ? "" : message.getPortraitUri();
    }
}
