/*
 * Shows a modal, indeterminate progress dialog and returns it.
 */
package com.zalrevio.core.util;

import android.app.Activity;
import android.app.ProgressDialog;

public final class MProgressDialog {
    private MProgressDialog() {
    }

    public static ProgressDialog show(Activity activity, String title, String message) {
        // Cancelable false means the back key cannot close it; the caller must dismiss it.
        return ProgressDialog.show(activity, title, message, true, false);
    }
}
