/*
 * Draws a camera viewfinder overlay: it darkens everything outside a wide window, outlines the
 * window with a thin rounded border and accent-colored corner brackets, and moves an accent line
 * up and down inside it. onSizeChanged places the window, an animator created on attach writes
 * sweep and requests redraws, and onDraw reads both. The animator exists only while the view is
 * attached.
 */
package com.brilero;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

/**
 * 扫描取景框遮罩：半透明黑色挖出一个圆角识别区，并在框内画一条来回扫描的水平线。
 */
public class ScanOverlayView extends View {

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF window = new RectF();
    private final float radius;
    private final float cornerLen;

    private float sweep = 0f; // 0..1 扫描线位置
    private ValueAnimator animator;

    public ScanOverlayView(Context context) { this(context, null); }

    public ScanOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and converted to pixels once. At density 3 the corner radius
        // becomes 36 px and each bracket arm 66 px.
        float dp = getResources().getDisplayMetrics().density;
        radius = 12f * dp;
        cornerLen = 22f * dp;

        maskPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1f * dp);
        borderPaint.setColor(0x33FFFFFF);

        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4f * dp);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        cornerPaint.setColor(ContextCompat.getColor(context, R.color.accent));

        linePaint.setStrokeWidth(2f * dp);
        linePaint.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The window is 86% of the width at a 3:1 aspect and is centred at 42% of the height. For
        // a 1000 x 2000 view it spans x 70..930 and y about 697..983 around centerY 840.
        float winW = w * 0.86f;
        float winH = winW / 3f;
        float left = (w - winW) / 2f;
        float centerY = h * 0.42f;
        window.set(left, centerY - winH / 2f, left + winW, winH / 2f + centerY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (window.isEmpty()) return;
        // The window stays empty until the first size change, so nothing is drawn before then. The
        // mask is four rectangles that do not overlap: full-width bands above and below the
        // window, and side strips that span only its height.
        int w = getWidth(), h = getHeight();

        // 四周遮罩
        canvas.drawRect(0, 0, w, window.top, maskPaint);
        canvas.drawRect(0, window.bottom, w, h, maskPaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, maskPaint);
        canvas.drawRect(window.right, window.top, w, window.bottom, maskPaint);

        // 边框
        canvas.drawRoundRect(window, radius, radius, borderPaint);

        // 四角高亮
        // 左上
        canvas.drawLine(window.left, window.top + cornerLen, window.left, window.top, cornerPaint);
        // Each corner is two strokes of cornerLen that meet at the window's corner point, one
        // along the vertical edge and one along the horizontal edge.
        canvas.drawLine(window.left, window.top, window.left + cornerLen, window.top, cornerPaint);
        // 右上
        canvas.drawLine(window.right, window.top + cornerLen, window.right, window.top, cornerPaint);
        canvas.drawLine(window.right, window.top, window.right - cornerLen, window.top, cornerPaint);
        // 左下
        canvas.drawLine(window.left, window.bottom - cornerLen, window.left, window.bottom, cornerPaint);
        canvas.drawLine(window.left, window.bottom, window.left + cornerLen, window.bottom, cornerPaint);
        // 右下
        canvas.drawLine(window.right, window.bottom - cornerLen, window.right, window.bottom, cornerPaint);
        canvas.drawLine(window.right, window.bottom, window.right - cornerLen, window.bottom, cornerPaint);

        // 扫描线（窗口内水平来回）
        float y = window.top + sweep * window.height();
        // A sweep of 0 puts the line on window.top and 1 puts it on window.bottom. It is inset 6
        // raw pixels at each end.
        canvas.drawLine(window.left + 6, y, window.right - 6, y, linePaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A fresh animator runs linearly from 0 to 1 in 2200 ms, then reverses, and repeats
        // without end, so each pass down or up takes 2.2 s. Every update stores the value in sweep
        // and invalidates the view.
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2200);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            sweep = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling and dropping the animator stops the per-frame invalidations while the view is
        // detached. A later attach builds a new animator.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }
}
