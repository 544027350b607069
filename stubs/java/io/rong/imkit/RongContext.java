// Stand-in for the RongCloud IM kit's io.rong.imkit.RongContext: the kit's context, there once
// RongIM.init has run.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {
    private static RongContext instance;

    private RongContext(Context base) {
        super(base);
    }

    static void init(Context context) {
        if (instance == null) instance = new RongContext(context.getApplicationContext());
    }

    public static RongContext getInstance() {
        return instance;
    }

    /** The stand-in's conversation screen asks for no permission, so the listener is not kept. */
    public void setRequestPermissionListener(RongIM.RequestPermissionsListener listener) {
    }
}
