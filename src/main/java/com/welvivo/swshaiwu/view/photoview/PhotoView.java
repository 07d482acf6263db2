/*
 * Shows a drawable through three matrices: base fits it centred in the view, supp holds the user's
 * zoom and pan on top, and draw is their product handed to setImageMatrix. reset rebuilds base and
 * clears supp whenever the drawable or size changes. Every zoom or drag edits supp and then calls
 * apply, which re-centres the picture or pins it to the view's edges. onTouchEvent feeds both
 * gesture detectors, pans by the movement of the pointers' average, and releases the parent when a
 * sideways drag has run out of picture.
 */
package com.welvivo.swshaiwu.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted in the centre and lets the user zoom it with two
 * fingers or a double tap (up to 3x), and move it while zoomed. A single tap is a click. Dragging
 * past the picture's side hands the gesture to the parent (the pager).
 */
public class PhotoView extends ImageView {
    private static final float MAX_SCALE = 3f, DOUBLE_TAP_SCALE = 2f;
    private final Matrix base = new Matrix(), supp = new Matrix(), draw = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float lastX, lastY;
    private int lastCount;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float s = scale(), f = detector.getScaleFactor();
                // Clamps the resulting zoom to 1..MAX_SCALE and applies only the factor needed to
                // reach it: at zoom 2, a factor of 2 asks for 4, which is clamped to 3, so f =
                // 1.5.
                f = Math.max(1f, Math.min(MAX_SCALE, s * f)) / s;
                supp.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below 2x (with a 0.01 tolerance) the tap zooms to 2x about the tap point,
                // otherwise it returns to 1x: at zoom 2.5, f = 1 / 2.5 = 0.4.
                float s = scale(), f = (s < DOUBLE_TAP_SCALE - 0.01f ? DOUBLE_TAP_SCALE : 1f) / s;
                supp.postScale(f, f, e.getX(), e.getY());
                apply();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();
    }

    /**
     * supp only ever gets uniform scales and translations, so its x scale is the zoom over the
     * fitted size, with 1 meaning fitted.
     */
    private float scale() {
        float[] v = new float[9];
        supp.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private boolean hasSize() {
        Drawable d = getDrawable();
        // Drawables without an intrinsic size, and views not yet laid out, cannot be fitted.
        return d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0;
    }

    /** Fits the picture in the centre at zoom 1. */
    private void reset() {
        if (base == null) return; // called from the super constructor
        base.reset();
        supp.reset();
        if (hasSize()) {
            Drawable d = getDrawable();
            base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /**
     * Leaves draw holding base followed by supp, which apply goes on to translate and install.
     */
    private RectF displayRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        draw.set(base);
        draw.postConcat(supp);
        draw.mapRect(r);
        return r;
    }

    /** Keeps the picture centred when smaller than the view and edge to edge when larger. */
    private void apply() {
        if (!hasSize()) {
            setImageMatrix(base);
            return;
        }
        RectF r = displayRect();
        int w = getWidth(), h = getHeight();
        // A picture narrower than the view is centred; a wider one is moved only to close a gap at
        // either edge. In a 1000px view, a 600px picture at left 100 moves by 100 to left 200, and
        // a 2000px picture at left 50 moves by -50.
        float dx = r.width() <= w ? (w - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < w ? w - r.right : 0;
        float dy = r.height() <= h ? (h - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < h ? h - r.bottom : 0;
        supp.postTranslate(dx, dy);
        // draw gets the same shift, so it still equals base followed by supp.
        draw.postTranslate(dx, dy);
        setImageMatrix(draw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        ViewParent parent = getParent();
        int action = ev.getActionMasked();
        // A lifting finger is left out of the average so the centre doesn't jump when it goes up.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? ev.getActionIndex() : -1;
        float x = 0, y = 0;
        int n = 0;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            if (i == skip) continue;
            x += ev.getX(i);
            y += ev.getY(i);
            n++;
        }
        if (n == 0) return true;
        x /= n;
        y /= n;
        if (action == MotionEvent.ACTION_DOWN && parent != null) {
            // Keeps the parent from intercepting while this view handles the gesture, until a
            // sideways drag hands it back below.
            parent.requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE && n == lastCount && hasSize()) {
            float dx = x - lastX, dy = y - lastY;
            RectF r = displayRect();
            // How far the picture can follow sideways before its edge reaches the view's edge.
            float canDx = r.width() <= getWidth() ? 0 : Math.max(getWidth() - r.right, Math.min(-r.left, dx));
            // canDx is dx limited to the room left before an edge. In a 1000px view with the
            // picture at -200..1100, dx = 300 gives canDx = 200, so a one-finger horizontal drag
            // outruns the picture and the parent may take the gesture.
            if (n == 1 && !scaleDetector.isInProgress() && Math.abs(dx) > Math.abs(dy)
                    && Math.abs(canDx) < Math.abs(dx) && parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
            supp.postTranslate(dx, dy);
            apply();
        }
        lastX = x;
        lastY = y;
        // Zero once the gesture ends; the next ACTION_DOWN sets it again before any move is
        // applied.
        lastCount = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 : n;
        return true;
    }
}
