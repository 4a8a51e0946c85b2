package com.seltatra.hide.ui.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of the given size in pixels below each item.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final int px;

    public DividerDecoration(int px) {
        this.px = px;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, px);
    }
}
