/*
 * Draws one circle per wizard step across the view's width, filling the circle at index mCurrent
 * and outlining the others. setCount and setCurrent store their value and call invalidate, so the
 * next onDraw repaints with it.
 */
package com.veldevan.aftermarket.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of count dots for the steps of a wizard; the current step's dot is filled.
 */
public class WizardStepIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mCurrent;

    public WizardStepIndicator(Context context) {
        this(context, null);
    }

    public WizardStepIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
    }

    public void setCount(int count) {
        mCount = count;
        invalidate();
    }

    public int getCurrent() {
        return mCurrent;
    }

    public void setCurrent(int current) {
        mCurrent = current;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Returning here also keeps the division below from running with a zero count.
        if (mCount == 0) {
            return;
        }
        // Example: width 300, height 40 and count 3 give a step of 100, centres at 50, 150 and
        // 250, and a radius of 10. A current index outside 0 to count-1 leaves every circle
        // outlined.
        float radius = getHeight() / 4f;
        float step = (float) getWidth() / mCount;
        for (int i = 0; i < mCount; i++) {
            // The one Paint is shared by all circles, so its style is set again for each one.
            mPaint.setStyle(i == mCurrent ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius, mPaint);
        }
    }
}
