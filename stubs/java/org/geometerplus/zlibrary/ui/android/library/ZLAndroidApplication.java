// Stand-in for FBReader's org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication: the
// reader's library, set up once with the host app's context.
package org.geometerplus.zlibrary.ui.android.library;

import android.content.Context;

public class ZLAndroidApplication {
    private static final ZLAndroidApplication INSTANCE = new ZLAndroidApplication();
    private Context context;

    public static ZLAndroidApplication getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
