/*
 * Draws a circular score gauge: a ring whose color depends on the score, an arc over the ring
 * whose sweep is the score's share of the maximum, and the score with a "/100" caption in the
 * middle. All drawing happens in a 100 by 100 unit square, which onDraw scales to the shorter side
 * of the view and centers along the longer side. setTargetValue stores the score and starts a
 * background thread that raises scaleFactor from 0 to 1 over 700 ms, posting a redraw at each
 * step, so the arc and colors grow from zero to the score. A current value of -1 stands for no
 * score and draws a gray ring, an invisible arc and "--".
 */
package com.veldevan.aftermarket.app.aca;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.DrivingSummary;

public class ACAGaugeView extends View {

    /**
     * readAttrs has to run before init, because the default paints built there copy the text
     * color, text size, arc color and circle color that readAttrs stores.
     */
    public ACAGaugeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttrs(context, attrs, defStyleAttr);
        init();
    }

    public ACAGaugeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ACAGaugeView(Context context) {
        this(context, null, 0);
    }

    /**
     * Default width and height in pixels, used only when the parent gives no size limit.
     */
    public static final int SIZE = 300;
    public static final float TEXT_SIZE = 30;
    public static final float ARC_STROKE_WIDTH = 8;
    public static final float TEXT_STROKE_WIDTH = 0.4f;
    public static final float CIRCLE_STROKE_WIDTH = 8;

    /**
     * These bounds span the 100 unit square that onDraw maps onto the view, and CENTER is its
     * middle on both axes.
     */
    public static final float TOP = 0;
    public static final float LEFT = 0;
    public static final float RIGHT = 100;
    public static final float BOTTOM = 100;
    public static final float CENTER = 50;

    private static final String TAG = ACAGaugeView.class.getSimpleName();

    private RectF mDrawingRect; // An arc and circle will be drawn here
    private RectF mOuterRect; // Bounding rect of gauge

    private Paint mArcPaint;

    private Paint mTextValuePaint;
    private Paint mTextDescPaint;

    private Paint mBackgroundPaint;
    private Paint mCirclePaint;

    private Path mArcPath;

    private float mTextSize;

    /**
     * -1 marks no score, and the drawing methods compare against it exactly, so any other negative
     * value is drawn as a score.
     */
    private float mCurrentValue = -1;

    private int mTextColor;
    private int mArcColor;
    private int mCircleColor;
    private float mTargetValue;
    private float mMaxValue;
    private float mMinValue;
    private AnimationThread animationThread;
    /**
     * Animation progress from 0 to 1, written by AnimationThread and read while drawing on the UI
     * thread; the arc angle and both colors use mCurrentValue times this value.
     */
    private float scaleFactor;


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = chooseDimension(widthMode, widthSize);
        int chosenHeight = chooseDimension(heightMode, heightSize);

        setMeasuredDimension(chosenWidth, chosenHeight);
    }

    /**
     * AT_MOST and EXACTLY both take the offered size as is, so a wrap_content gauge fills all the
     * space allowed; only UNSPECIFIED falls back to SIZE.
     */
    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return getDefaultDimension();
        }
    }

    // in case there is no size specified
    private int getDefaultDimension() {
        return SIZE;
    }

    public void setDefaultNeedlePaths() {
        mArcPath = new Path();
        mArcPath.moveTo(0.5f, 0.5f);
        mArcPath.lineTo(0.5f, 0.5f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * DrivingSummary.getCircleColor returns a color resource id for the animated value, the min
     * and the max; for a score of 80 halfway through the animation it is given 40. The color is
     * reset on every draw, so a color passed to setCircleColor from outside holds only until the
     * next draw.
     */
    private void drawCircle(Canvas canvas) {
        if (mCurrentValue == -1)
            setCircleColor(ContextCompat.getColor(getContext(), R.color.gray_color));
        else setCircleColor(
                ContextCompat.getColor(getContext(),
                        DrivingSummary.getCircleColor(
                                mCurrentValue * scaleFactor,
                                mMinValue,
                                mMaxValue
                        )
                )
        );
        canvas.drawOval(mDrawingRect, mCirclePaint);
    }

    /**
     * The result is negative so the sweep runs counterclockwise; with the default max of 100, a
     * value of 75 gives -270 degrees, which is three quarters of the ring.
     */
    private float getAngle(float value) {
        return value / mMaxValue * -360f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 400 by 200 view gives size 200 and scale 2, so one unit is 2 pixels; offsetX
        // is (400 - 200) / 2 / 2 = 50 units, which moves the square 100 pixels right to center it.
        final float size = Math.min(getWidth(), getHeight());
        float scale = (size / 100);
        canvas.scale(scale, scale);
        float offsetX = 0f, offsetY = 0f;
        if (size == getHeight()) {
            offsetX = (((float) getWidth()) - size) / 2 / scale;
        } else {
            offsetY = (((float) getHeight()) - size) / 2 / scale;
        }
        // The offset is given in units rather than pixels because the translate comes after the
        // scale.
        canvas.translate(offsetX, offsetY);
        // The arc uses the same oval and stroke width as the ring, so it must be drawn after the
        // circle to cover it, and the text goes on top of both.
        drawCircle(canvas);
        drawArc(canvas);
        drawText(canvas);
    }

    private void drawArc(Canvas canvas) {
        // For no score the arc paint becomes transparent, so the arc for -1 times scaleFactor is
        // still drawn but cannot be seen.
        if (mCurrentValue == -1) setArcColor(ContextCompat.getColor(getContext(), R.color.transparent));
        float angle = getAngle(mCurrentValue * scaleFactor);

        if (mCurrentValue != -1) setArcColor(ContextCompat.getColor(getContext(), DrivingSummary.getArcColor(mCurrentValue * scaleFactor, mMinValue, mMaxValue)));
        canvas.save();
        // Rotating -90 degrees around the middle moves angle 0 from three o'clock to twelve
        // o'clock, so the arc starts at the top; save and restore keep the rotation off the text
        // drawn afterwards.
        canvas.rotate(-90, 50f, 50f);
        canvas.drawArc(mDrawingRect, 0f, angle, false, mArcPaint);
        canvas.restore();
    }

    /**
     * Attributes left unset fall back to black text, a red arc, a transparent red ring, text size
     * 30, target -1, max 100 and min 0.
     */
    private void readAttrs(Context context, AttributeSet attrs, int defStyle) {

        // Attribute initialization
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GaugeCircleView, defStyle, 0);

        mTextColor = a.getColor(R.styleable.GaugeCircleView_circle_text_color, Color.BLACK);
        mArcColor = a.getColor(R.styleable.GaugeCircleView_arc_color, getResources().getColor(R.color.gauge_red));
        mCircleColor = a.getColor(R.styleable.GaugeCircleView_circle_color, getResources().getColor(R.color.gauge_red_transparent));
        mTextSize = a.getFloat(R.styleable.GaugeCircleView_circle_text_size, TEXT_SIZE);

        mTargetValue = a.getFloat(R.styleable.GaugeCircleView_target_value, -1);
        mMaxValue = a.getFloat(R.styleable.GaugeCircleView_max_value, 100F);
        mMinValue = a.getFloat(R.styleable.GaugeCircleView_min_value, 0F);

        // recycle hands the TypedArray back for reuse, so it must not be read after this point.
        a.recycle();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        initDrawingRects();
        initDrawingTools();
        inflate(getContext(), R.layout.view_speedometer, null);
    }

    public void initDrawingRects() {
        mOuterRect = new RectF(LEFT, TOP, RIGHT, BOTTOM);
        // Insetting by the ring's stroke width gives an 84 unit oval from 8 to 92; the stroke is
        // centered on that edge, so half of it reaches out to 4 and 96, still inside the square.
        mDrawingRect = new RectF(mOuterRect.left + CIRCLE_STROKE_WIDTH,
                mOuterRect.top + CIRCLE_STROKE_WIDTH,
                mOuterRect.right - CIRCLE_STROKE_WIDTH,
                mOuterRect.bottom - CIRCLE_STROKE_WIDTH
        );
    }

    private void initDrawingTools() {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setFilterBitmap(true);

        mArcPaint = getDefaultArcPaint();

        mCirclePaint = getDefaultCirclePaint();

        mTextValuePaint = getDefaultTextPaint();
        // The score uses the bold font and the caption the regular one, both loaded from the app's
        // assets.
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Bold.ttf");
        mTextValuePaint.setTypeface(typeface);

        mTextDescPaint = getDefaultTextPaint();
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
        mTextDescPaint.setTypeface(typeface);

    }

    public Paint getDefaultArcPaint() {
        final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        // BUTT caps end the arc flat at its exact angle instead of extending past it.
        arcPaint.setStrokeCap(Paint.Cap.BUTT);
        arcPaint.setStrokeWidth(ARC_STROKE_WIDTH);
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(mArcColor);
        return arcPaint;
    }

    public Paint getDefaultCirclePaint() {
        final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(mCircleColor);
        return circlePaint;
    }

    public Paint getDefaultTextPaint() {
        Paint textPaint = new Paint(
                Paint.LINEAR_TEXT_FLAG |
                        Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(mTextColor);
        // A thin stroke over the fill makes glyphs slightly heavier, and center alignment makes
        // the x given to drawText the middle of the text. The text size set here is replaced by
        // setTextSizeForWidth on every draw.
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setStrokeWidth(TEXT_STROKE_WIDTH);
        textPaint.setTextSize(mTextSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        return textPaint;
    }

    private void drawTextInline(Canvas canvas) {
        String text1 = mCurrentValue == -1 ? "_ " : valueString(mCurrentValue);
        String text2 = "/100";
        float w;
        int pad = 18;
        float mainTextWidth;
        float divTextWidth;
        if (mCurrentValue == -1) {
            w = mDrawingRect.width() - 2 * pad;
            mainTextWidth = w * 0.4f;
            divTextWidth = w * 0.4f;
        } else {
            w = mDrawingRect.width() - 2 * pad;
            mainTextWidth = w * 0.6f;
            divTextWidth = w * 0.4f;
        }
        setTextSizeForWidth(mTextValuePaint, mainTextWidth, text1);
        Rect r = new Rect();
        mTextValuePaint.getTextBounds(text1, 0, text1.length(), r);
        float x = 55 - mainTextWidth / 2 - 1;
        int y = Math.abs((r.bottom - r.top) / 2);
        canvas.drawText(text1, x, 50 + y, mTextValuePaint);

        setTextSizeForWidth(mTextDescPaint, divTextWidth, text2);
        Rect r2 = new Rect();
        mTextDescPaint.getTextBounds(text2, 0, text2.length(), r2);
        x = 55 + divTextWidth / 2 + 1;
        y = Math.abs((r2.bottom - r2.top) / 2);
        canvas.drawText(text2, x, 50 + y, mTextDescPaint);

    }

    private void drawText(Canvas canvas) {
        String text1 = mCurrentValue == -1 ? "--" : valueString(mCurrentValue);
        String text2 = "/100";
        float w;
        int pad = 18;
        float mainTextWidth;
        if (mCurrentValue == -1) {
            // The drawing rect is 84 units wide with 18 units of padding per side, so w is 48; the
            // score gets 38.4 units of width, "--" gets 28.8 and the caption gets 24.
            w = mDrawingRect.width() - 2 * pad;
            mainTextWidth = w * 0.6f;
        } else {
            w = mDrawingRect.width() - 2 * pad;
            mainTextWidth = w * 0.8f;
        }
        float divTextWidth = w * 0.5f;
        setTextSizeForWidth(mTextValuePaint, mainTextWidth, text1);
        Rect r = new Rect();
        mTextValuePaint.getTextBounds(text1, 0, text1.length(), r);
        // The score is centered horizontally at 50, with its baseline 8 units below the middle.
        canvas.drawText(text1, CENTER, CENTER + 8, mTextValuePaint);

        setTextSizeForWidth(mTextDescPaint, divTextWidth, text2);
        Rect r2 = new Rect();
        mTextDescPaint.getTextBounds(text2, 0, text2.length(), r2);
        float x = 50 - r2.left;
        // The caption is placed from the score's bounds r, not its own, so its baseline sits 61
        // units plus half the score's height down and clears the score; the integer division
        // rounds odd heights down.
        int y = Math.abs((r.bottom - r.top) / 2);
        canvas.drawText(text2, x, 60 + y + 1, mTextDescPaint);

    }

    /**
     * Measures the text at size 48 and scales the size in proportion so the bounds fit the wanted
     * width. For example, if "85" is 50 units wide at 48, a wanted width of 38.4 gives 48 * 38.4 /
     * 50 = 36.864. This relies on text width growing linearly with size.
     */
    private static void setTextSizeForWidth(Paint paint, float desiredWidth, String text) {

        final float testTextSize = 48f;
        paint.setTextSize(testTextSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        float desiredTextSize = testTextSize * desiredWidth / bounds.width();
        paint.setTextSize(desiredTextSize);
    }

    private String valueString(float value) {
        // The int cast drops the fraction, so 87.9 shows as "87".
        return String.format("%d", (int) value);
    }

    /**
     * drawArc sets the arc color on every draw, so a value set here lasts only until the next
     * draw.
     */
    public void setArcColor(int mArcColor) {
        this.mArcColor = mArcColor;
        mArcPaint.setColor(mArcColor);
    }

    public void setCircleColor(int mCircleColor) {
        this.mCircleColor = mCircleColor;
        this.mCirclePaint.setColor(mCircleColor);
    }

    /**
     * The shown number jumps to the new value at once; only the arc and the colors animate through
     * scaleFactor.
     */
    public void setTargetValue(float mTargetValue) {
        this.mTargetValue = mTargetValue;
        this.mCurrentValue = mTargetValue;
        animateScoreChange();
    }

    /**
     * No redraw is requested here; the new max takes effect on the next draw, where the arc angle
     * is the value divided by it.
     */
    public void setMaxValue(float mMaxValue) {
        this.mMaxValue = mMaxValue;
    }

    /**
     * mMinValue is only passed to DrivingSummary when choosing colors.
     */
    public void setMinValue(float mMinValue) {
        this.mMinValue = mMinValue;
    }

    /**
     * Resetting to 0 makes each new score grow from an empty arc over 700 ms.
     */
    private void animateScoreChange() {
        this.scaleFactor = 0;
        animationThread = new AnimationThread(700);
        animationThread.start();
    }


    private class AnimationThread extends Thread {
        private long startTime;
        private long endTime, duration;

        private AnimationThread(int durationMillis) {
            this.duration = (long) durationMillis;
        }

        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            endTime = startTime + duration;
            // Each pass sleeps about 20 ms, so a 700 ms run posts roughly 35 redraws;
            // postInvalidate is used because invalidate may only be called from the UI thread.
            while (System.currentTimeMillis() < endTime) {
                try {
                    sleep(20);
                } catch (Exception e) {
                    Log.i(TAG, e.getLocalizedMessage());
                }
                // Progress is elapsed time over duration, so 350 ms of 700 gives 0.5; the last
                // pass can land slightly above 1, such as 710 / 700.
                scaleFactor = (float) (System.currentTimeMillis() - startTime) / (((float) duration) * 1f);
                postInvalidate();
            }
            // Setting exactly 1 afterwards makes the final frame show the full score, whatever the
            // last measured time was.
            scaleFactor = 1;
            postInvalidate();
        }
    }
}
