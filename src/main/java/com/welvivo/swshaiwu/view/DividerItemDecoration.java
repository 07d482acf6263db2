/*
 * Draws 1-pixel divider lines in the divide_line colour between the items of a RecyclerView.
 * getItemOffsets reserves the pixel, below a row for VERTICAL_LIST or to the right of an item
 * otherwise, and onDraw paints it behind the items. When setHasHeader(true) is set, the item at
 * adapter position 0 gets no space and no line.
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
 * 1px divider lines in divide_line between the rows of a list: under each row of a vertical list
 * (VERTICAL_LIST), right of each item of a horizontal list (HORIZONTAL_LIST). With a header, the header
 * row (position 0) gets no line.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;

    private final int mOrientation;
    private final Paint mPaint = new Paint();
    private boolean mHasHeader;

    public DividerItemDecoration(Context context, int orientation) {
        mOrientation = orientation;
        mPaint.setColor(ContextCompat.getColor(context, R.color.divide_line));
    }

    public void setHasHeader(boolean hasHeader) {
        mHasHeader = hasHeader;
    }

    private boolean skip(View view, RecyclerView parent) {
        // Uses the adapter position, not the child index, so the header is recognised only when it
        // is really item 0, wherever the list is scrolled.
        return mHasHeader && parent.getChildAdapterPosition(view) == 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (skip(view, parent)) {
            // The header reserves no pixel, so no empty gap is left under it.
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, 1);
        } else {
            // Any orientation other than VERTICAL_LIST is handled as a horizontal list.
            outRect.set(0, 0, 1, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (skip(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (mOrientation == VERTICAL_LIST) {
                // Adding translationY makes the line follow a row while it is animated.
                float top = child.getBottom() + lp.bottomMargin + child.getTranslationY();
                // The line spans the list's width inside its padding, not just the child's width.
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + 1, mPaint);
            } else {
                float left = child.getRight() + lp.rightMargin + child.getTranslationX();
                c.drawRect(left, parent.getPaddingTop(), left + 1, parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}
