/*
 * Adds vertical gaps around RecyclerView items. Each item gets mVerticalSpaceHeight below it,
 * except the last item, which gets 10 less; the first item also gets that reduced gap above it.
 */
package com.dradetro.partner.util;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mVerticalSpaceHeight;
    private Context context;

    public VerticalSpaceItemDecoration(Context context, int mVerticalSpaceHeight) {
        this.context = context;
        this.mVerticalSpaceHeight = mVerticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example with height 24: middle items get 24 below, the last gets 14 below, and the first
        // gets 14 above and 24 below. A single item gets 14 above and 14 below.
        outRect.bottom = mVerticalSpaceHeight;
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
            outRect.bottom = mVerticalSpaceHeight - 10;
        }
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = mVerticalSpaceHeight - 10;
        }
    }
}
