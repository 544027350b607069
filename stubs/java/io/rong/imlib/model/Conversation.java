// Stand-in for the RongCloud IM SDK's io.rong.imlib.model.Conversation (its type only).
package io.rong.imlib.model;

public class Conversation {
    public enum ConversationType {
        NONE(0), PRIVATE(1), DISCUSSION(2), GROUP(3), CHATROOM(4), CUSTOMER_SERVICE(5), SYSTEM(6);

        private final int value;

        ConversationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The name the conversation URI carries, e.g. "private". */
        public String getName() {
            return name().toLowerCase();
        }
    }
}
