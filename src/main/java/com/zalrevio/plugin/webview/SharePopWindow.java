/*
 * Wraps a PopupWindow holding the given view at full screen width and its own height. Callers
 * place it with showAtLocation, can hook its dismissal, and close it with dismiss.
 */
package com.zalrevio.plugin.webview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * The share menu: a PopupWindow of the given view across the bottom of the screen.
 */
public class SharePopWindow {
    private final PopupWindow popupWindow;

    public SharePopWindow(Activity activity, View contentView) {
        // The last argument makes the popup focusable, so it takes touch and key input while
        // shown.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background is set so that the outside-touch setting below can close the popup when the
        // user taps outside it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popupWindow.setOnDismissListener(listener);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }
}
