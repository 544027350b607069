// Stand-in for the RongCloud IM kit's io.rong.imkit.mention.IMentionedInputListener.
package io.rong.imkit.mention;

import io.rong.imlib.model.Conversation;

public interface IMentionedInputListener {
    /** "@" typed in a group: true when the app handles it (no member list). */
    boolean onMentionedInput(Conversation.ConversationType conversationType, String targetId);
}
