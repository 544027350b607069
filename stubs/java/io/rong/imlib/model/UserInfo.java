// Stand-in for the RongCloud IM SDK's io.rong.imlib.model.UserInfo.
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
    /** Nothing reads a user's details back in the stand-in. */
    public UserInfo(String userId, String name, Uri portraitUri) {
    }
}
