/*
 * Draws a gray full ring, then an arc for mProgress percent that starts at the top and runs
 * clockwise, with the percentage as centered text. Each setter stores its value and calls
 * invalidate, so onDraw repaints with the new value.
 */
package com.dravoro.app.dreye.quiz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圓環進度，中間顯示百分比
 */
public class MyProgressView extends View {
    /**
     * Meant as 0 to 100 but not clamped; it is drawn and printed exactly as set.
     */
    private int mProgress;
    private int mOutsideColor = Color.rgb(255, 152, 0);
    private int mTextColor = Color.rgb(255, 152, 0);
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setOutsideColor(int color) {
        mOutsideColor = color;
        invalidate();
    }

    public void setProgressTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The smaller side keeps the ring square at the top-left; the stroke is a twelfth of it,
        // and the oval is inset by half a stroke so the thick line stays inside the view.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2, 0, 360, false, mPaint);
        mPaint.setColor(mOutsideColor);
        // Sweep example: 25 percent gives 360 * 25 / 100 = 90 degrees from -90, the top; the float
        // 360f keeps the fraction from being truncated.
        canvas.drawArc(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2, -90, 360f * mProgress / 100, false, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mTextColor);
        mPaint.setTextSize(size / 4);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the text is centered on size / 2.
        canvas.drawText(mProgress + "%", size / 2, size / 2 - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
