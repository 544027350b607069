/*
 * A RecyclerView decoration that gives every item the same offsets, with none on top.
 */
package com.zalrevio.plugin.webview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces each item: horizontalSpace on its left and right, verticalSpace below it.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpace;
    private final int verticalSpace;

    public SpacesItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Both sides get the space, so two neighbours in a row sit 2 × horizontalSpace apart. With
        // 8 px, that is 16 px between items and 8 px at each outer edge.
        outRect.left = horizontalSpace;
        outRect.right = horizontalSpace;
        outRect.bottom = verticalSpace;
    }
}
