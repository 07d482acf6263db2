package com.welvivo.swshaiwu.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A ViewPager for zoomable photos: the pointer-index faults that multi-touch zooming in a page can
 * cause are swallowed. Pages can be turned with a tablet-like rotation, and each page's object is
 * kept by position so that destroyItem can find its view.
 */
public class HackyViewPager extends ViewPager {

    public enum TransitionEffect {Standard, Tablet}

    private final Map<Integer, Object> objs = new HashMap<>();

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public void setTransitionEffect(TransitionEffect effect) {
        if (effect != TransitionEffect.Tablet) {
            setPageTransformer(false, null);
            return;
        }
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Pages turn about their inner edge, 30 degrees at most, like tablet cards.
                float p = Math.max(-1f, Math.min(1f, position));
                page.setPivotX(p < 0 ? page.getWidth() : 0);
                page.setPivotY(page.getHeight() * 0.5f);
                page.setRotationY(p * -30f);
            }
        });
    }

    public void setObjectForPosition(Object obj, int position) {
        objs.put(position, obj);
    }

    /** The child view of the object stored for position, or null when there is none. */
    public View findViewFromObject(int position) {
        Object obj = objs.get(position);
        if (obj == null || getAdapter() == null) return null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getAdapter().isViewFromObject(child, obj)) return child;
        }
        return null;
    }
}
