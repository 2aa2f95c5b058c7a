/*
 * Adds gaps around the cells of a RecyclerView grid. The horizontal `space` is split across
 * `spanCount` columns, so every gap between cells adds up to `space`. The vertical gap is either
 * `space` itself or, when a row count and item height are given, whatever height is left over,
 * shared evenly between the rows.
 */
package com.elleno.onetalk.fix;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacesItemDecoration extends RecyclerView.ItemDecoration {

	private int space;

    private int verticalSpace;

    private int spanCount;

    /**
     * 0, as set by the three-argument constructor, makes the vertical gap equal to space; only
     * otherwise is itemHeight used.
     */
    private int verticalSpanCount;

    private int itemHeight;

	private boolean includeEdge;

    public GridSpacesItemDecoration(int space, int spanCount, boolean includeEdge) {
        this.space = space;
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
	}

    public GridSpacesItemDecoration(int space, int spanCount, int verticalSpanCount, int itemHeight, boolean includeEdge) {
        this.space = space;
        this.verticalSpanCount = verticalSpanCount;
        this.itemHeight = itemHeight;
        this.spanCount = spanCount;
        this.includeEdge = includeEdge;
    }

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// Assumes each item takes one span and items fill the columns in order.
		int column = position % spanCount;

        if (verticalSpanCount == 0) { //表示行尽量多
            verticalSpace = space;
        } else {
            int count = verticalSpanCount; //行数
            // For example, a height of 1000 with 3 rows of 300 gives (1000 - 900) / 4 = 25.
            // Integer division truncates, and rows taller than the parent give a negative gap.
            verticalSpace = (parent.getHeight() - count * itemHeight) / (count + 1);
        }

		if (includeEdge) { // 每个item左右间距相等
			// With space 30 and 3 columns, the left/right offsets are 30/10, 20/20 and 10/30. Each
			// inner gap is then 10 + 20 = 30, the same as the outer edges.
			outRect.left = space - space * column / spanCount;
			outRect.right = (column + 1) * space / spanCount;

			// Only the first row gets a top gap, while every row gets a bottom gap, so rows are
			// separated by one verticalSpace each.
			if (position < spanCount) {
                outRect.top = verticalSpace;
            }
            outRect.bottom = verticalSpace;

		} else {
			// With space 30 and 3 columns, the offsets are 0/20, 10/10 and 20/0. The inner gaps
			// are 30 and the outer edges have none. Every row but the first gets a top gap, and no
			// bottom gap is set.
			outRect.left = space * column / spanCount;
			outRect.right = space - (column + 1) * space / spanCount;
			if (position >= spanCount) {
                outRect.top = verticalSpace;
            }
		}
	}
}
