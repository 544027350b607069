// Stand-in for the RongCloud IM kit's io.rong.imkit.widget.AlertDialog: Android's dialog.
package io.rong.imkit.widget;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
