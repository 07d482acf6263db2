/*
 * Draws 1-pixel grid lines in the divide_line colour along the right and bottom edges of each
 * visible cell of a RecyclerView. getItemOffsets reserves that pixel on every item, and onDraw
 * paints into it, behind the items.
 */
package com.welvivo.swshaiwu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvivo.swshaiwu.R;

/**
 * 1px divide_line grid lines: right of and under every cell of a grid.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();

    public DividerGridItemDecoration(Context context) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.divide_line));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // One pixel on the right and one below every cell, with none on the left or top, so two
        // neighbouring cells share one line.
        outRect.set(0, 0, 1, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The bounds include the child's margins, so the lines run outside the margin area.
            float left = child.getLeft() - lp.leftMargin;
            float top = child.getTop() - lp.topMargin;
            float right = child.getRight() + lp.rightMargin;
            float bottom = child.getBottom() + lp.bottomMargin;
            // The bottom line runs to right + 1 so that it fills the corner pixel where it meets
            // the right line.
            c.drawRect(left, bottom, right + 1, bottom + 1, mPaint);
            c.drawRect(right, top, right + 1, bottom + 1, mPaint);
        }
    }
}
