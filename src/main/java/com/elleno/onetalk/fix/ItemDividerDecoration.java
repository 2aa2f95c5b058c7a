/*
 * Reserves and paints a one-colour divider strip after every list item except the last.
 * getItemOffsets makes room for the strip below each item (vertical) or to its right (horizontal),
 * and onDraw paints into that room for each attached child. Both ask isLast, so the gap and the
 * painted strip always agree. The thickness comes from a dimension resource, and paddingLeft can
 * change at any time and applies from the next draw.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elleno.onetalk.app.ydyj.R;

/**
 * Draws a thin divider between list items: under each row when the orientation is vertical (1),
 * right of each column when horizontal (0). Nothing is drawn after the last item. A left padding
 * indents vertical dividers, e.g. to start at the text column after an avatar.
 */
public class ItemDividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final int size;
    private final Paint paint;
    private int paddingLeft;

    public ItemDividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // Clamped to at least 1, so a dimension that resolves to 0 still gives a visible,
        // non-empty strip.
        this.size = Math.max(1, context.getResources().getDimensionPixelSize(R.dimen.page_content_divider_height));
        this.paint = new Paint();
        this.paint.setColor(ContextCompat.getColor(context, R.color.page_content_divider));
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    /**
     * A view also counts as last when there is no adapter or it has no adapter position, for
     * example while it is being removed, so such views get neither a gap nor a strip. With 5
     * items, position 4 is last.
     */
    private boolean isLast(View view, RecyclerView parent) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        return adapter == null || position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) continue;
            if (orientation == RecyclerView.VERTICAL) {
                // Adding the translation keeps the strip attached to the item during item
                // animations; it starts at the bottom edge, where getItemOffsets left its space.
                int top = child.getBottom() + Math.round(child.getTranslationY());
                // The strip spans the list's inner width, pushed right by paddingLeft.
                c.drawRect(parent.getPaddingLeft() + paddingLeft, top,
                        parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            } else {
                int left = child.getRight() + Math.round(child.getTranslationX());
                c.drawRect(left, child.getTop(), left + size, child.getBottom(), paint);
            }
        }
    }
}
