/*
 * Moves one content child and a header above it down by a pull distance, mOffset, and runs a small
 * status cycle: IDLE, then PULLING once a drag is accepted, REFRESHING after a release past the
 * threshold or autoRefresh, COMPLETE after refreshComplete, and IDLE again when the offset is back
 * at 0. Touch handling turns finger travel into moveTo calls, and smoothTo animates the offset
 * with a Scroller that a posted Runnable steps. moveTo shifts the children directly, and onLayout
 * places them from the same mOffset, so the two agree. The PtrHandler decides whether a pull may
 * start and is told when a refresh begins.
 */
package com.welvivo.swshaiwu.view.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pull-to-refresh frame. It holds one content child (given by the layout XML) and an optional header
 * (set by a subclass) placed right above the content. Pulling the content down, where the handler
 * allows it, moves both down; releasing past the header's height starts a refresh, which stays
 * until refreshComplete().
 */
public class PtrFrameLayout extends ViewGroup {

    protected static final byte STATUS_IDLE = 0;
    protected static final byte STATUS_PULLING = 1;
    protected static final byte STATUS_REFRESHING = 2;
    protected static final byte STATUS_COMPLETE = 3;

    private View mHeader;
    private PtrHandler mPtrHandler;
    private byte mStatus = STATUS_IDLE;
    /**
     * Pixels the content and header are currently shifted down. It is never negative, because
     * moveTo clamps it.
     */
    private int mOffset;
    /**
     * Float copy of the offset used while dragging, so halved finger movement keeps its fractions
     * between events.
     */
    private float mOffsetF;
    private float mDownX, mDownY, mLastY;
    private boolean mDragging;
    private int mTouchSlop;
    private Scroller mScroller;
    /**
     * Steps the smoothTo animation every 10 ms. On the last step it snaps to the final y and lets
     * onScrollFinished settle the status.
     */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                moveTo(mScroller.getCurrY());
                postDelayed(this, 10);
            } else {
                moveTo(mScroller.getFinalY());
                onScrollFinished();
            }
        }
    };

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mScroller = new Scroller(context);
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    /**
     * Starts a refresh now: the header is shown and onRefreshBegin is called at once.
     */
    public void autoRefresh() {
        if (mStatus == STATUS_REFRESHING) {
            return;
        }
        // The header animates to its full height, and onRefreshBegin runs at once, before the
        // animation ends. If the header has no measured height yet, the target is 0, and onLayout
        // later moves the offset to the header height while the status is REFRESHING.
        mDragging = false;
        smoothTo(getHeaderHeight());
        beginRefresh();
    }

    /**
     * Ends the current refresh and moves the header back out of sight.
     */
    public void refreshComplete() {
        if (mStatus == STATUS_REFRESHING) {
            setStatus(STATUS_COMPLETE);
        }
        // While a finger is still pulling, the offset is left alone. release() then sees COMPLETE
        // and animates back to 0.
        if (!mDragging) {
            smoothTo(0);
        }
    }

    protected void setHeaderView(View header) {
        if (mHeader != null) {
            removeView(mHeader);
        }
        mHeader = header;
        // The header stays hidden until the offset is above 0. It is appended after the content,
        // so getContentView still finds the content first.
        header.setVisibility(INVISIBLE);
        addView(header, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Called when the status changes and while the pull distance changes, for the header to show
     * where the pull stands.
     */
    protected void onUIUpdate(byte status, boolean overThreshold) {
    }

    protected View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeader) {
                return child;
            }
        }
        return null;
    }

    private int getHeaderHeight() {
        return mHeader == null ? 0 : mHeader.getMeasuredHeight();
    }

    /**
     * Releasing at or past this many pixels starts a refresh. The value is the header's height, or
     * 60 dp without a header; for example, 180 px at density 3.
     */
    private int getThreshold() {
        int h = getHeaderHeight();
        return h > 0 ? h : (int) (60 * getResources().getDisplayMetrics().density);
    }

    private void setStatus(byte status) {
        mStatus = status;
        onUIUpdate(status, mOffset >= getThreshold());
    }

    private void beginRefresh() {
        setStatus(STATUS_REFRESHING);
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    /**
     * Only COMPLETE and PULLING fall back to IDLE, and only at offset 0. A REFRESHING frame keeps
     * its status when its animation ends.
     */
    private void onScrollFinished() {
        if (mOffset == 0 && (mStatus == STATUS_COMPLETE || mStatus == STATUS_PULLING)) {
            setStatus(STATUS_IDLE);
        }
    }

    private void smoothTo(int target) {
        // Any running animation is dropped first, so two never drive the offset at once. When the
        // target equals the offset, nothing animates and the finish logic runs straight away.
        removeCallbacks(mScrollStep);
        mScroller.forceFinished(true);
        if (target == mOffset) {
            onScrollFinished();
            return;
        }
        // The Scroller's y value is used as the offset itself, over 250 ms.
        mScroller.startScroll(0, mOffset, 0, target - mOffset, 250);
        postDelayed(mScrollStep, 10);
    }

    private void moveTo(int offset) {
        // Children are moved by the change only, so a repeated call with the same value does
        // nothing.
        offset = Math.max(0, offset);
        int delta = offset - mOffset;
        if (delta == 0) {
            return;
        }
        mOffset = offset;
        View content = getContentView();
        if (content != null) {
            content.offsetTopAndBottom(delta);
        }
        if (mHeader != null) {
            mHeader.offsetTopAndBottom(delta);
            mHeader.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
        }
        if (mStatus == STATUS_PULLING) {
            onUIUpdate(mStatus, mOffset >= getThreshold());
        }
        invalidate();
    }

    /**
     * Accepts a pull only when all of these hold: the frame is not refreshing, the finger has
     * moved more than the touch slop down and at least as far down as sideways, and a handler
     * exists and agrees.
     */
    private boolean tryStartDrag(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        float dx = ev.getX() - mDownX;
        if (mStatus == STATUS_REFRESHING || dy <= mTouchSlop || dy < Math.abs(dx) || mPtrHandler == null
                || !mPtrHandler.checkCanDoRefresh(this, getContentView(), mHeader)) {
            return false;
        }
        // Grabbing during an animation stops it and continues from the current offset, so the
        // content does not jump.
        removeCallbacks(mScrollStep);
        mScroller.forceFinished(true);
        mDragging = true;
        mLastY = ev.getY();
        mOffsetF = mOffset;
        // Keeps parents from taking over the gesture once this frame owns it.
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setStatus(STATUS_PULLING);
        return true;
    }

    /**
     * With a 150 px header, releasing while pulling at 160 px settles at 150 and begins a refresh.
     * Releasing at 100 px returns to 0. A refresh already running keeps the header shown.
     */
    private void release() {
        mDragging = false;
        if (mStatus == STATUS_PULLING && mOffset >= getThreshold()) {
            smoothTo(getHeaderHeight());
            beginRefresh();
        } else {
            smoothTo(mStatus == STATUS_REFRESHING ? getHeaderHeight() : 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no content there is nothing to move, so the children keep the gesture.
        if (!isEnabled() || getContentView() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepts the move on which tryStartDrag accepts. From then on the frame
                // receives the events in onTouchEvent.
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
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Claims the gesture when no child took the down, so later moves keep arriving
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !tryStartDrag(ev)) {
                    return true;
                }
                // The content follows half the finger travel: a 40 px finger move shifts it 20 px.
                // The clamp holds the accumulator at 0 when pushed up, so pulling down again
                // responds at once.
                mOffsetF += (ev.getY() - mLastY) / 2;
                mLastY = ev.getY();
                mOffsetF = Math.max(0, mOffsetF);
                moveTo((int) mOffsetF);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting after a drag settles the offset through release; a plain tap changes
                // nothing.
                if (mDragging) {
                    release();
                }
                return true;
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxW = 0, maxH = 0;
        View content = getContentView();
        // The frame's size comes from the content alone; the header adds nothing to it.
        if (content != null && content.getVisibility() != GONE) {
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            maxW = content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            maxH = content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        if (mHeader != null) {
            // The header gets an unspecified height, so it takes its natural height, which is
            // where a refresh rests.
            measureChildWithMargins(mHeader, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
        }
        setMeasuredDimension(resolveSize(maxW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxH + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A refresh resting at a different offset, for example one started before the header was
        // measured, is placed at the header height once no drag or animation is running.
        if (mStatus == STATUS_REFRESHING && !mDragging && mScroller.isFinished() && mOffset != getHeaderHeight()) {
            mOffset = getHeaderHeight();
        }
        int left = getPaddingLeft();
        // The content's top is moved down by the offset, and the header's bottom edge sits on that
        // same line.
        int top = getPaddingTop() + mOffset;
        View content = getContentView();
        if (content != null) {
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            int ct = top + lp.topMargin;
            content.layout(left + lp.leftMargin, ct, left + lp.leftMargin + content.getMeasuredWidth(), ct + content.getMeasuredHeight());
        }
        if (mHeader != null) {
            MarginLayoutParams lp = (MarginLayoutParams) mHeader.getLayoutParams();
            mHeader.layout(left + lp.leftMargin, top - mHeader.getMeasuredHeight(), left + lp.leftMargin + mHeader.getMeasuredWidth(), top);
            mHeader.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the stepping and jumps to the animation's end, so the offset and status are not
        // left midway.
        removeCallbacks(mScrollStep);
        if (!mScroller.isFinished()) {
            mScroller.forceFinished(true);
            moveTo(mScroller.getFinalY());
            onScrollFinished();
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // onMeasure and onLayout cast each child's params to MarginLayoutParams, so every child is
        // given that type.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
