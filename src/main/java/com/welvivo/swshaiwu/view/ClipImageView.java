/*
 * Lets the user position an image under a crop frame and then cut out the framed part. One Matrix
 * holds the image's scale and offset. place sets it so the image just covers the frame, and drags
 * and pinches then change it. After each change, fit pulls it back so the frame never extends past
 * the image. When the frame size, drawable or view size changes, placed is reset and place runs
 * again. place only acts once a drawable and a non-zero view size both exist.
 */
package com.welvivo.swshaiwu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The image under a ClipView: one finger moves it, two fingers zoom it, and it always covers the
 * centred frame of set(width, height). clip() returns the part of the image inside that frame.
 */
public class ClipImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private int clipWidth, clipHeight, lastCount;
    private float baseScale = 1f, lastX, lastY;
    private boolean placed;

    public ClipImageView(Context context) {
        this(context, null);
    }

    public ClipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float now = scale(), f = detector.getScaleFactor();
                // Caps the zoom at 4 times the covering scale. With baseScale 0.5, a current scale
                // of 1.8 and a factor of 1.2, the result would be 2.16, which is over the limit of
                // 2, so the factor becomes 2 / 1.8, about 1.11.
                if (now * f > baseScale * MAX_ZOOM) f = baseScale * MAX_ZOOM / now;
                matrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                // Zooming out can leave the image smaller than the frame; fit scales it back up.
                fit();
                return true;
            }
        });
    }

    public void set(int width, int height) {
        clipWidth = width;
        clipHeight = height;
        placed = false;
        place();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        placed = false;
        place();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placed = false;
        place();
    }

    private RectF frame() {
        return ClipView.frame(getWidth(), getHeight(), clipWidth, clipHeight);
    }

    private float scale() {
        float[] v = new float[9];
        matrix.getValues(v);
        // Reading only the x scale is enough because every change made here is a uniform scale or
        // a translation.
        return v[Matrix.MSCALE_X];
    }

    /** Centres the image so that it just covers the frame. */
    private void place() {
        Drawable d = getDrawable();
        // The ImageView constructor can call setImageDrawable before this class's fields are
        // initialised, while matrix is still null.
        if (placed || matrix == null || d == null || getWidth() == 0 || getHeight() == 0) return;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;
        RectF f = frame();
        // The larger ratio makes the image cover the frame in both directions. A 1200x800 image in
        // a 600x600 frame gets max(0.5, 0.75) = 0.75, becomes 900x600, and is shifted so that its
        // centre meets the frame's centre.
        baseScale = Math.max(f.width() / dw, f.height() / dh);
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        matrix.postTranslate(f.centerX() - dw * baseScale / 2, f.centerY() - dh * baseScale / 2);
        placed = true;
        setImageMatrix(matrix);
    }

    /** Keeps the frame inside the image: zooms up when too small, moves back when off an edge. */
    private void fit() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        RectF f = frame();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        if (r.width() < f.width() || r.height() < f.height()) {
            // Scales about the frame centre by the smallest factor that makes both sides cover the
            // frame again, then maps the bounds again for the edge check.
            float s = Math.max(f.width() / r.width(), f.height() / r.height());
            matrix.postScale(s, s, f.centerX(), f.centerY());
            r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
        }
        // If the image's left edge lies inside the frame, it moves left by the gap; otherwise, if
        // its right edge lies inside, it moves right. Once the image covers the frame, at most one
        // side can show a gap.
        float dx = r.left > f.left ? f.left - r.left : r.right < f.right ? f.right - r.right : 0;
        float dy = r.top > f.top ? f.top - r.top : r.bottom < f.bottom ? f.bottom - r.bottom : 0;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        int action = ev.getActionMasked();
        // On ACTION_POINTER_UP the lifting finger is still in the event, so it is left out and the
        // centre follows only the fingers that stay down.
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
        // Moves only while the finger count matches the previous event, because adding or lifting
        // a finger makes the averaged point jump without any real drag.
        if (action == MotionEvent.ACTION_MOVE && n == lastCount && placed) {
            matrix.postTranslate(x - lastX, y - lastY);
            fit();
        }
        lastX = x;
        lastY = y;
        // Resets the count after the gesture ends, so the first move of the next gesture does not
        // use the old position.
        lastCount = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 : n;
        return true;
    }

    /** The image inside the frame, at screen size. Safe to call off the UI thread. */
    public Bitmap clip() {
        RectF f = frame();
        // Each side is at least 1 px, because Bitmap.createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(f.width())),
                Math.max(1, Math.round(f.height())), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A white background shows wherever no drawable is drawn.
        canvas.drawColor(Color.WHITE);
        Drawable d = getDrawable();
        if (d != null) {
            // Shifting by the frame's origin puts the frame's top-left corner at 0,0 of the
            // bitmap. The image matrix then places the drawable as it appears on screen.
            canvas.translate(-f.left, -f.top);
            canvas.concat(new Matrix(matrix));
            d.draw(canvas);
        }
        return bitmap;
    }
}
