/*
 * Spaces RecyclerView items by a fixed amount on the top, left and right, widens the outer side of
 * the first and last items, and adds no bottom space.
 */
package com.yahoo.presto.customwidgets;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ExtraSpaceFirstAndLastItemWithFlatBottomDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private int extraSpace;

    public ExtraSpaceFirstAndLastItemWithFlatBottomDecoration(int space, int extraSpace) {
        this.space = space;
        this.extraSpace = extraSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = space;
        outRect.bottom = 0;

        // The first item gets extra space on the left, the last item on the right
        if (parent.getChildAdapterPosition(view) == 0)
            outRect.left = extraSpace;
        else
            outRect.left = space;

        // With a single item, position 0 is also the last, so it gets extraSpace on both sides.
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1)
            outRect.right = extraSpace;
        else
            outRect.right = space;
    }
}
