/*
 * Adds space above every item whose adapter position is greater than 0.
 */
package com.elleno.onetalk.fix;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves a gap of the given size between consecutive items of a vertical list; the first item gets
 * no gap above it.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The first item (position 0) and a view without a position (NO_POSITION is -1) get no top
        // offset.
        outRect.set(0, parent.getChildAdapterPosition(view) > 0 ? space : 0, 0, 0);
    }
}
