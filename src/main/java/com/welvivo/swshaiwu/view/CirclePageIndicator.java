/*
 * Draws a horizontal row of small circles, one per page of the attached ViewPager, filling the
 * current page's circle and outlining the rest. setViewPager links the view to the pager. A data
 * set observer on the adapter re-measures and redraws when the page count changes, and a page
 * change listener redraws on each selection. onMeasure sizes the row from the page count and
 * radius, and onDraw centres it in the space inside the padding. Both read the count from the
 * pager each time.
 */
package com.welvivo.swshaiwu.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of a ViewPager; the current page's circle is filled.
 */
public class CirclePageIndicator extends View {

    private ViewPager mPager;
    private PagerAdapter mAdapter;
    private float mRadius;
    private Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Runs when the adapter's data changes; the page count may differ, so the width is measured
     * again before the redraw.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The default radius is 3 dp, for example 6 px at density 2.
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mFill.setStyle(Paint.Style.FILL);
        mFill.setColor(Color.WHITE);
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setColor(Color.WHITE);
        mStroke.setStrokeWidth(1);
    }

    public void setViewPager(ViewPager pager) {
        // Detaches from the previous adapter first, so only the current one can trigger a
        // re-measure.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mPager = pager;
        mAdapter = pager.getAdapter();
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        requestLayout();
        invalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        requestLayout();
        invalidate();
    }

    public void setStrokeWidth(float width) {
        mStroke.setStrokeWidth(width);
        invalidate();
    }

    private int getCount() {
        // Returns 0 with no pager or adapter; the view then measures to its padding plus a few
        // pixels and draws nothing.
        return mPager == null || mPager.getAdapter() == null ? 0 : mPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Each circle takes a slot 4 radii wide, its diameter plus a gap of two radii. With radius
        // 6, 5 pages and stroke 1, the width is 120 + 1 + 1 = 122 px plus padding.
        int w = (int) (getPaddingLeft() + getPaddingRight() + count * 4 * mRadius + mStroke.getStrokeWidth() + 1);
        int h = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + mStroke.getStrokeWidth() + 1);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float gap = 4 * mRadius;
        // This is the centre of the first circle, placed so that the row is centred. With width
        // 122, no padding, 5 pages and a gap of 24, cx = (122 - 96) / 2 = 13, so the circles fall
        // at 13, 37, 61, 85 and 109.
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * gap) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = mPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(cx + i * gap, cy, mRadius, i == current ? mFill : mStroke);
        }
    }
}
