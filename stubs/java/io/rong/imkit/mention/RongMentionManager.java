// Stand-in for the RongCloud IM kit's io.rong.imkit.mention.RongMentionManager.
package io.rong.imkit.mention;

public class RongMentionManager {
    private static final RongMentionManager instance = new RongMentionManager();
    private IMentionedInputListener listener;

    public static RongMentionManager getInstance() {
        return instance;
    }

    public void setMentionedInputListener(IMentionedInputListener listener) {
        this.listener = listener;
    }
}
