/*
 * Wraps a zoom view and a content view in one vertical LinearLayout, which is the ScrollView's
 * only child. When the view is scrolled to the top and the header has a positive resting height, a
 * downward drag is taken from the ScrollView and turned into a taller header. On release, a
 * ValueAnimator shrinks the header back to its resting height. While parallax is on, scrolling
 * shifts the zoom view by half the scroll distance.
 */
package com.welvivo.swshaiwu.view.pulltozoomview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView whose content is a zoom header (setZoomView) above a content view
 * (setScrollContentView). Pulling down while at the top makes the header taller, so its picture
 * grows; letting go springs it back. With parallax on, the header's picture scrolls at half speed.
 * Declare it without children: it builds its own single child.
 */
public class PullToZoomScrollViewEx extends ScrollView {
    private final LinearLayout root;
    private final FrameLayout header;
    private View zoomView, contentView;
    private boolean parallax = true, zooming;
    /**
     * The header's resting height. WRAP_CONTENT is negative, so zooming stays off until
     * setHeaderLayoutParams supplies a positive height.
     */
    private int headerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private float downX, downY, startY;
    private final int touchSlop;
    private ValueAnimator back;

    public PullToZoomScrollViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        header = new FrameLayout(context);
        // Clipping crops the zoom view when it is shifted or when the header changes size.
        header.setClipChildren(true);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setZoomView(View view) {
        if (zoomView != null) header.removeView(zoomView);
        zoomView = view;
        // Index 0 keeps the zoom view beneath anything else in the header. It fills the header, so
        // resizing the header resizes the zoom view too.
        header.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setParallax(boolean parallax) {
        this.parallax = parallax;
        // Turning parallax off undoes any shift already applied.
        if (!parallax && zoomView != null) zoomView.setTranslationY(0);
    }

    /** Attaches the content below the header at once. */
    public void setScrollContentView(View view) {
        if (contentView != null) root.removeView(contentView);
        contentView = view;
        root.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Sets the header's resting size. */
    public void setHeaderLayoutParams(LinearLayout.LayoutParams params) {
        headerHeight = params.height;
        header.setLayoutParams(params);
    }

    /**
     * Reuses the header's params, so only the height changes; setLayoutParams then requests a new
     * layout.
     */
    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Moving the picture down by half the scroll makes it appear to scroll at half speed: at
        // scroll y 200 it is shifted 100 px.
        if (parallax && zoomView != null) zoomView.setTranslationY(t / 2f);
    }

    private boolean canZoom() {
        return headerHeight > 0 && zoomView != null && getScrollY() == 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            zooming = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && canZoom()) {
            float dy = ev.getY() - downY;
            // Takes a clear downward drag at the top, one more vertical than sideways, away from
            // both the children and the ScrollView.
            if (dy > touchSlop && dy > Math.abs(ev.getX() - downX)) return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                zooming = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!zooming && canZoom() && ev.getY() - downY > touchSlop) {
                    zooming = true;
                    // Growth is measured from where zooming starts, so the header does not jump by
                    // the slop. Any spring-back still running is cancelled.
                    startY = ev.getY();
                    if (back != null) back.cancel();
                }
                if (zooming) {
                    // Half the pull is added: a 600 px resting height and 200 px of finger travel
                    // give 700 px. Returning true without calling super keeps the ScrollView from
                    // scrolling.
                    setHeaderHeight(headerHeight + (int) Math.max(0, (ev.getY() - startY) / 2));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (zooming) {
                    zooming = false;
                    // Animates from the current height back to the resting height over 200 ms.
                    back = ValueAnimator.ofInt(header.getLayoutParams().height, headerHeight).setDuration(200);
                    back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            setHeaderHeight((Integer) animation.getAnimatedValue());
                        }
                    });
                    back.start();
                    super.onTouchEvent(ev); // lets the ScrollView end its own drag state
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
