// Stand-in for the RongCloud IM kit's io.rong.imkit.mention.RongMentionManager.
package io.rong.imkit.mention;

public class RongMentionManager {
    private static final RongMentionManager instance = new RongMentionManager();

    public static RongMentionManager getInstance() {
        return instance;
    }

    /** The stand-in's input box has no mentions, so the listener is not kept. */
    public void setMentionedInputListener(IMentionedInputListener listener) {
    }
}
