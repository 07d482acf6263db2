/*
 * Scrolls itself with scrollTo, clamped between 0 and getMaxScrollY, which is the draggable view's
 * offset from the layout's top. onMeasure resizes the last child to fill the height minus the
 * draggable view, so at the maximum scroll the draggable view and the content fill the layout
 * together. For each drag, shouldScrollSelf decides whether the layout or its content moves. When
 * an upward drag brings the layout to its maximum, the rest of that gesture is handed to the
 * content. Flings run on an OverScroller driven by computeScroll, and every scroll change is
 * reported to the listener.
 */
package com.welvivo.swshaiwu.view.scrollable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.OverScroller;

/**
 * A vertical layout whose children are a header, the draggable view (e.g. a tab bar) and, last, the
 * content (e.g. a ViewPager of lists). The layout scrolls itself until the draggable view reaches the
 * top, where it stays; the content is sized to the space left under the draggable view. A vertical
 * drag scrolls the layout while the header is partly shown, and is left to the content while the
 * delegate says the content can scroll that way.
 */
public class ScrollableLayout extends LinearLayout {

    private View mDraggableView;
    private CanScrollVerticallyDelegate mDelegate;
    private OnScrollChangedListener mListener;
    private OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop, mMinFling, mMaxFling;
    private float mDownX, mDownY, mLastY;
    /**
     * mDownOnDraggable records whether the current gesture began on the draggable view.
     */
    private boolean mDragging, mDownOnDraggable;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
    }

    public void setDraggableView(View view) {
        mDraggableView = view;
        requestLayout();
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        mDelegate = delegate;
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mListener = listener;
    }

    /** The scroll y at which the draggable view reaches the top. */
    private int getMaxScrollY() {
        if (mDraggableView != null) {
            int top = 0;
            View v = mDraggableView;
            // Adds each ancestor's top until the layout itself is reached. For example, a
            // draggable view at top 300 inside a child at top 0 gives 300, less the top padding.
            while (v != null && v != this) {
                top += v.getTop();
                ViewParent p = v.getParent();
                v = p instanceof View ? (View) p : null;
            }
            if (v == this) {
                return Math.max(0, top - getPaddingTop());
            }
        }
        // If the draggable view is unset or not inside this layout, the maximum is how far the
        // last child reaches past the bottom.
        if (getChildCount() == 0) {
            return 0;
        }
        return Math.max(0, getChildAt(getChildCount() - 1).getBottom() + getPaddingBottom() - getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        if (count < 2) {
            return;
        }
        View content = getChildAt(count - 1);
        // The draggable view's height stays reserved above the content, unless the draggable view
        // is the content itself.
        int pinned = mDraggableView != null && mDraggableView != content ? mDraggableView.getMeasuredHeight() : 0;
        LayoutParams lp = (LayoutParams) content.getLayoutParams();
        // For a 1000 px layout with no padding or margins and a 100 px draggable view, the content
        // gets exactly 900 px.
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin - pinned;
        content.measure(getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width),
                MeasureSpec.makeMeasureSpec(Math.max(0, h), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A layout change can lower the maximum, so the current scroll is pulled back within it.
        if (getScrollY() > getMaxScrollY()) {
            scrollTo(0, getMaxScrollY());
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // x is always 0, and y stays between 0 and the maximum.
        super.scrollTo(0, Math.max(0, Math.min(y, getMaxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScrollChanged(t, oldt, getMaxScrollY());
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            // Keeps frames coming while the fling runs, each one calling computeScroll again.
            postInvalidateOnAnimation();
        }
    }

    private boolean contentCanScrollUp() {
        return mDelegate != null && mDelegate.canScrollVertically(-1);
    }

    /** Whether a drag of dy (finger down: dy > 0) moves the layout itself rather than the content. */
    private boolean shouldScrollSelf(float dy) {
        // A finger moving up (dy < 0) scrolls the header away until the maximum. A finger moving
        // down brings the header back only while part of it is hidden, and only if the gesture
        // began on the draggable view or the content is already at its top.
        if (dy < 0) {
            return getScrollY() < getMaxScrollY();
        }
        return getScrollY() > 0 && (mDownOnDraggable || !contentCanScrollUp());
    }

    private boolean tryStartDrag(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        float dx = ev.getX() - mDownX;
        // Takes the drag only once it passes the slop, is more vertical than horizontal, and
        // shouldScrollSelf agrees; otherwise the content keeps it.
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx) && shouldScrollSelf(dy)) {
            mDragging = true;
            mLastY = ev.getY();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return mDragging;
    }

    private void onDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mLastY = mDownY;
        mDragging = false;
        // A new touch stops any fling in progress.
        mScroller.forceFinished(true);
        mDownOnDraggable = false;
        if (mDraggableView != null && mDraggableView.isShown()) {
            int[] loc = new int[2];
            mDraggableView.getLocationOnScreen(loc);
            // Compares screen coordinates because the draggable view may be nested deeper than
            // this layout's direct children.
            mDownOnDraggable = ev.getRawY() >= loc[1] && ev.getRawY() < loc[1] + mDraggableView.getHeight();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                return mDragging || tryStartDrag(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !tryStartDrag(ev)) {
                    return true;
                }
                // A finger moving up gives a positive dy and scrolls further; for example, moving
                // from y 500 to 470 scrolls by 30.
                int dy = (int) (mLastY - ev.getY());
                mLastY = ev.getY();
                scrollTo(0, getScrollY() + dy);
                if (dy > 0 && getScrollY() == getMaxScrollY() && getChildCount() > 0) {
                    // Header fully scrolled away: the rest of this drag goes to the content.
                    mDragging = false;
                    // Dispatching a copy of this event as ACTION_DOWN resets the group's touch
                    // targets. onInterceptTouchEvent does not take a down, so the child under the
                    // finger receives it along with the moves that follow.
                    MotionEvent down = MotionEvent.obtain(ev);
                    down.setAction(MotionEvent.ACTION_DOWN);
                    dispatchTouchEvent(down);
                    down.recycle();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
                    int vy = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(vy) > mMinFling) {
                        // The velocity is negated because a downward finger velocity must lower
                        // scrollY. The fling is bounded by 0 and the maximum.
                        mScroller.fling(0, getScrollY(), 0, -vy, 0, 0, 0, getMaxScrollY());
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // The tracker is obtained again on the next touch event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
        }
        return true;
    }
}
