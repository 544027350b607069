/*
 * Copies an IM message into plain fields. The conversation type and direction become their enum
 * names, and the ids, times and object name are copied as they are. The content is re-parsed from
 * its encoded bytes into a JSON tree, which setMessageContent can later swap for a typed content.
 */
package com.zalrevio.plugin.rongyun.common.translation;

import com.google.gson.JsonParser;

import io.rong.imlib.model.Message;

import java.nio.charset.StandardCharsets;

/**
 * A message in the form the page receives. The content is the message's own JSON until a
 * translated content replaces it.
 */
public class TranslatedMessage {
    private String conversationType;
    private String targetId;
    private int messageId;
    private String messageDirection;
    private String senderUserId;
    private long sentTime;
    private long receivedTime;
    private String objectName;
    /**
     * Holds either the JSON tree built in the constructor or a TranslatedMessageContent set later,
     * which is why its type is Object.
     */
    private Object content;

    public TranslatedMessage(Message message) {
        conversationType = message.getConversationType().name();
        targetId = message.getTargetId();
        messageId = message.getMessageId();
        messageDirection = message.getMessageDirection().name();
        senderUserId = message.getSenderUserId();
        sentTime = message.getSentTime();
        receivedTime = message.getReceivedTime();
        objectName = message.getObjectName();
        content = new JsonParser().parse(new String(message.getContent().encode(), StandardCharsets.UTF_8));
    }

    public void setMessageContent(TranslatedMessageContent content) {
        this.content = content;
    }
}
