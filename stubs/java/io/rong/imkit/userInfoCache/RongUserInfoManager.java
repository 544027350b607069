// Stand-in for the RongCloud IM kit's io.rong.imkit.userInfoCache.RongUserInfoManager: the kit's
// cache of group names.
package io.rong.imkit.userInfoCache;

import io.rong.imlib.model.Group;

import java.util.HashMap;
import java.util.Map;

public class RongUserInfoManager {
    private static final RongUserInfoManager instance = new RongUserInfoManager();
    private final Map<String, Group> groups = new HashMap<>();

    public static RongUserInfoManager getInstance() {
        return instance;
    }

    public void setGroupInfo(Group group) {
        groups.put(group.getId(), group);
    }
}
