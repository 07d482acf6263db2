package com.welvivo.swshaiwu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The crop frame drawn over the image: a translucent dark cover with a clear frame of the set
 * width x height (shrunk to fit the view, keeping that aspect) in its centre.
 */
public class ClipView extends View {
    private final Paint cover = new Paint();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int clipWidth, clipHeight;

    public ClipView(Context context) {
        this(context, null);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cover.setColor(0x99000000);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void set(int width, int height) {
        clipWidth = width;
        clipHeight = height;
        invalidate();
    }

    /** The centred frame of width x height in a view of viewW x viewH; the whole view when a size is 0. */
    static RectF frame(int viewW, int viewH, int width, int height) {
        float w = width > 0 ? width : viewW, h = height > 0 ? height : viewH;
        float scale = Math.min(1f, Math.min(viewW / w, viewH / h));
        w *= scale;
        h *= scale;
        return new RectF((viewW - w) / 2, (viewH - h) / 2, (viewW + w) / 2, (viewH + h) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        RectF f = frame(w, h, clipWidth, clipHeight);
        canvas.drawRect(0, 0, w, f.top, cover);
        canvas.drawRect(0, f.bottom, w, h, cover);
        canvas.drawRect(0, f.top, f.left, f.bottom, cover);
        canvas.drawRect(f.right, f.top, w, f.bottom, cover);
        float half = border.getStrokeWidth() / 2;
        canvas.drawRect(f.left + half, f.top + half, f.right - half, f.bottom - half, border);
    }
}
