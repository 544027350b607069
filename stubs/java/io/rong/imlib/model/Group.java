// Stand-in for the RongCloud IM SDK's io.rong.imlib.model.Group.
package io.rong.imlib.model;

import android.net.Uri;

public class Group {
    /** Nothing reads a group's details back in the stand-in. */
    public Group(String id, String name, Uri portraitUri) {
    }
}
