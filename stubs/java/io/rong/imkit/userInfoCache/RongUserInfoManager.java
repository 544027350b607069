// Stand-in for the RongCloud IM kit's io.rong.imkit.userInfoCache.RongUserInfoManager: the kit's
// cache of group names, which the stand-in's conversation screen does not show, so it keeps none.
package io.rong.imkit.userInfoCache;

import io.rong.imlib.model.Group;

public class RongUserInfoManager {
    private static final RongUserInfoManager instance = new RongUserInfoManager();

    public static RongUserInfoManager getInstance() {
        return instance;
    }

    public void setGroupInfo(Group group) {
    }
}
