/*
 * Builds one tab per adapter page inside a horizontally scrolling strip and keeps the strip in
 * step with the ViewPager. setViewPager attaches the page listener and rebuilds the tabs. From
 * then on, onPageScrolled stores the page and offset that onDraw uses to slide the indicator
 * between two tabs, and that scrollToTab uses to keep the tab centred. onPageSelected recolours
 * the titles, and reaching the idle state snaps the position to the pager's current item. Each tab
 * is a FrameLayout whose child 0 is the title and child 1 the dot, and the styling and dot methods
 * read them by that index.
 */
package com.welvivo.swshaiwu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Tab bar over a ViewPager: one tab per page titled by the adapter's getPageTitle, an indicator line
 * under the selected tab that follows the pager, and a small red dot on the tabs given to
 * notifyRedDot. Tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    private static final int COLOR_TEXT = 0xFF666666;
    private static final int COLOR_SELECTED = 0xFF333333;
    private static final int COLOR_INDICATOR = 0xFFFF5A5F;
    private static final int COLOR_UNDERLINE = 0x1A000000;

    private LinearLayout mTabsContainer;
    private ViewPager mPager;
    /**
     * Page at the left of the scroll in progress; mCurrentOffset is the fraction from 0 to 1 moved
     * toward the next page, and onDraw turns the pair into the indicator's position.
     */
    private int mCurrentPosition;
    private float mCurrentOffset;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDensity;

    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mCurrentPosition = position;
            mCurrentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabStyles();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Once scrolling settles, the offset is dropped and the position is taken from the
            // pager, so the indicator lands exactly under the selected tab even if the last
            // onPageScrolled left a fractional offset.
            if (state == ViewPager.SCROLL_STATE_IDLE && mPager != null) {
                mCurrentPosition = mPager.getCurrentItem();
                mCurrentOffset = 0;
                scrollToTab(mCurrentPosition, 0);
                invalidate();
            }
        }
    };

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Filling the viewport makes the container at least as wide as the strip, so the weight-1
        // tabs share spare width; without setWillNotDraw(false) onDraw would be skipped and no
        // indicator drawn.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        mDensity = getResources().getDisplayMetrics().density;
        mTabsContainer = new LinearLayout(context);
        mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        if (mPager != null) {
            // Detach from the old pager first, or its scrolls would keep moving this strip.
            mPager.removeOnPageChangeListener(mPageListener);
        }
        mPager = pager;
        pager.addOnPageChangeListener(mPageListener);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    private void notifyDataSetChanged() {
        // Every call rebuilds the tabs from scratch, so dots set by notifyRedDot are hidden again
        // and must be sent anew.
        mTabsContainer.removeAllViews();
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        int pad = (int) (12 * mDensity);
        int dot = (int) (6 * mDensity);
        for (int i = 0; i < count; i++) {
            final int position = i;
            FrameLayout tab = new FrameLayout(getContext());
            tab.setPadding(pad, 0, pad, 0);
            TextView text = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            text.setText(title == null ? "" : title);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setGravity(Gravity.CENTER);
            text.setSingleLine();
            tab.addView(text, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
            View redDot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFFFF3B30);
            redDot.setBackground(circle);
            redDot.setVisibility(INVISIBLE);
            FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(dot, dot, Gravity.CENTER);
            // Gravity.CENTER puts the dot in the tab's middle. Shifting it right by half the
            // title's measured width plus 4dp puts it just past the title's end, and the bottom
            // margin lifts it 10dp. The width is measured after setTextSize, so it matches the
            // drawn text.
            dotParams.leftMargin = (int) (text.getPaint().measureText(text.getText().toString()) / 2 + 4 * mDensity);
            dotParams.bottomMargin = (int) (10 * mDensity);
            tab.addView(redDot, dotParams);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is this tab's own copy of the loop index.
                    mPager.setCurrentItem(position);
                }
            });
            // Wrap width with weight 1 lets tabs split spare width when they all fit; when they
            // don't, the strip scrolls.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        }
        // Start at the pager's item with no offset; with no pager the first tab is treated as
        // current.
        mCurrentPosition = mPager == null ? 0 : mPager.getCurrentItem();
        mCurrentOffset = 0;
        updateTabStyles();
        invalidate();
    }

    /**
     * Shows the red dot on exactly the tabs at these indexes.
     */
    public void notifyRedDot(List<Integer> indexes) {
        // Each tab index is boxed and looked up in indexes; a null list hides every dot.
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            View dot = ((FrameLayout) mTabsContainer.getChildAt(i)).getChildAt(1);
            dot.setVisibility(indexes != null && indexes.contains(i) ? VISIBLE : INVISIBLE);
        }
    }

    private void updateTabStyles() {
        // Colour follows the pager's current item rather than mCurrentPosition, so it changes on
        // selection, not during a drag.
        int selected = mPager == null ? 0 : mPager.getCurrentItem();
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView text = (TextView) ((FrameLayout) mTabsContainer.getChildAt(i)).getChildAt(0);
            text.setTextColor(i == selected ? COLOR_SELECTED : COLOR_TEXT);
        }
    }

    private void scrollToTab(int position, float offset) {
        // Positions outside the built tabs, such as any position before tabs exist, are ignored.
        if (position < 0 || position >= mTabsContainer.getChildCount()) {
            return;
        }
        View tab = mTabsContainer.getChildAt(position);
        // Scrolls so the point offset of the way through the tab sits at the strip's centre. With
        // a 400px strip and a 100px tab at left 300, offset 0 gives x = 300 - 150 = 150; negative
        // x for the first tabs is held at 0.
        int x = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, x), 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTabsContainer.getChildCount();
        if (count == 0) {
            return;
        }
        int height = getHeight();
        mPaint.setColor(COLOR_UNDERLINE);
        // Thin underline across the whole tab row, at least 1px tall, drawn before the indicator
        // so the indicator covers it.
        canvas.drawRect(0, height - Math.max(1, (int) mDensity), mTabsContainer.getWidth(), height, mPaint);
        // Clamped in case the stored position is past the last tab.
        int position = Math.min(mCurrentPosition, count - 1);
        View tab = mTabsContainer.getChildAt(position);
        float left = tab.getLeft();
        float right = tab.getRight();
        // While scrolling, both indicator edges move linearly toward the next tab: with tab 0 at
        // 0..100, tab 1 at 100..250 and offset 0.5, the indicator spans 50..175.
        if (mCurrentOffset > 0 && position < count - 1) {
            View next = mTabsContainer.getChildAt(position + 1);
            left = left + mCurrentOffset * (next.getLeft() - left);
            right = right + mCurrentOffset * (next.getRight() - right);
        }
        mPaint.setColor(COLOR_INDICATOR);
        // The indicator is a 2dp bar along the bottom edge.
        canvas.drawRect(left, height - 2 * mDensity, right, height, mPaint);
    }
}
