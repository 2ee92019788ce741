/*
 * Draws a circular gauge made of a faint full ring, a progress arc whose sweep is proportional to
 * the current value over the maximum, and that value as a whole number in the centre. All drawing
 * uses a fixed 100 by 100 coordinate space. onDraw scales that space to the smaller view dimension
 * and centres it along the longer one. readAttrs must run before init because the paints built in
 * init copy the colour and size fields once; after that, the colour setters update both the field
 * and the paint. setTargetValue changes what is shown and triggers a redraw.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.veldevan.aftermarket.R;

public class GaugeCircleView extends View {

    /**
     * Edge length in pixels used when the parent gives no size constraint.
     */
    public static final int SIZE = 300;
    public static final float ARC_STROKE_WIDTH = 4.0f;
    public static final float TEXT_STROKE_WIDTH = 0.5f;
    public static final float CIRCLE_STROKE_WIDTH = 4.0f;
    public static final float TEXT_SIZE = 30.0f;
    /**
     * Bounds of the virtual drawing space; CENTER is its midpoint, used as the rotation pivot and
     * as the text x position.
     */
    public static final float TOP = 0.f;
    public static final float BOTTOM = 100.f;
    public static final float LEFT = 0.f;
    public static final float RIGHT = 100.f;
    public static final float CENTER = 50.f;
    private int mTextColor;
    private int mArcColor;
    private int mCircleColor;
    private RectF mDrawingRect;
    private RectF mOuterRect;
    private Bitmap mBackground;
    private Paint mBackgroundPaint;
    private Paint mArcPaint;
    private Paint mCirclePaint;
    private Paint mTextValuePaint;
    private Path mArcPath;
    private float mTargetValue;
    private float mCurrentValue;
    private float mMaxValue;
    private float mMinValue;
    private float mTextSize;
    private long mNeedleLastMoved = -1;
    private float mNeedleVelocity;
    private float mNeedleAcceleration;

    public GaugeCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read first because init builds its paints from the colours and text size
        // read here.
        readAttrs(context, attrs, defStyle);
        init();
    }

    public GaugeCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GaugeCircleView(Context context) {
        this(context, null, 0);
    }

    /**
     * Nothing needs recomputing here because onDraw reads the current width and height on every
     * frame.
     */
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;

        width = chooseDimension(widthMode, widthSize);
        height = chooseDimension(heightMode, heightSize);

        setMeasuredDimension(width, height);
    }

    private int chooseDimension(int mode, int size) {
        // AT_MOST and EXACTLY both take the offered size; UNSPECIFIED, for example inside a scroll
        // view, falls back to 300 px.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else {
            return getDefaultDimension();
        }
    }

    private int getDefaultDimension() {
        return SIZE;
    }

    /**
     * Builds a path holding one zero-length segment at (0.5, 0.5).
     */
    public void setDefaultNeedlePaths() {
        mArcPath = new Path();
        mArcPath.moveTo(0.5f, 0.5f);
        mArcPath.lineTo(0.5f, 0.5f);
    }

    private void drawCircle(final Canvas c) {
        c.drawOval(mDrawingRect, mCirclePaint);
    }

    private void drawBackground(final Canvas c) {
        if (mBackground != null) {
            c.drawBitmap(mBackground, 0.0f, 0.0f, mBackgroundPaint);
        }
    }

    private float getAngle(float value) {
        // The sweep is the value's share of the maximum times 360: a value of 25 with a maximum of
        // 100 gives 90 degrees.
        return (value / mMaxValue) * 360f;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        //Get minimum dimension, width or height, of our view
        float min = Math.min(getWidth(), getHeight());

        // For example, a 400 by 300 view gives min 300 and scale 3, so one virtual unit is 3 px.
        float scale = min / 100;

        //Scale our view
        canvas.scale(scale, scale);

        //Translate or shift our view
        float translateX;
        float translateY;
        // The exact float comparison holds because min was taken from one of these two values.
        // With 400 by 300, translateX = ((400 - 300) / 2) / 3 ≈ 16.7 units; it is divided by scale
        // because the translation is applied after scaling.
        if (min == getHeight()) {
            translateX = ((getWidth() - min) / 2) / scale;
            translateY = 0;
        } else {
            translateX = 0;
            translateY = ((getHeight() - min) / 2) / scale;
        }

        canvas.translate(translateX, translateY);

        // circle
        drawCircle(canvas);
        drawArc(canvas);
        drawText(canvas);
    }

    private void drawArc(Canvas canvas) {
        final float degree = getAngle(mCurrentValue);

        canvas.save();
        // Rotating 90 degrees about the centre turns the 180-degree start, which is 9 o'clock,
        // into 12 o'clock, so the arc grows clockwise from the top.
        canvas.rotate(90, CENTER, CENTER);
        canvas.drawArc(mDrawingRect, 180, degree, false, mArcPaint);
        canvas.restore();
    }

    private void readAttrs(Context context, AttributeSet attrs, int defStyle) {
        final int defaultTextColor = Color.BLACK;
        final int defaultArcColor = context.getResources().getColor(R.color.gauge_red);
        final int defaultCircleColor = context.getResources().getColor(R.color.gauge_red_transparent);
        final int defaultTextSize = (int) TEXT_SIZE;
        final float defaultMaxValue = 100;
        final float defaultMinValue = 0;
        final float defaultTargetValue = 0;

        // attribute indices within R.styleable.GaugeCircleView
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GaugeCircleView, defStyle, 0);
        // Indices are positions within R.styleable.GaugeCircleView and must follow the attribute
        // order declared there.
        mTextColor = a.getColor(1, defaultTextColor);
        mArcColor = a.getColor(0, defaultArcColor);
        mCircleColor = a.getColor(3, defaultCircleColor);
        // The size is in virtual units, so the default of 30 becomes 90 px at scale 3.
        mTextSize = a.getFloat(2, defaultTextSize);
        mTargetValue = a.getFloat(6, defaultTargetValue);
        mMaxValue = a.getFloat(4, defaultMaxValue);
        mMinValue = a.getFloat(5, defaultMinValue);

        a.recycle();
    }

    private void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        initDrawingRects();
        initDrawingTools();
    }

    public void initDrawingRects() {
        mOuterRect = new RectF(LEFT, TOP, RIGHT, BOTTOM);
        // The ring rectangle is inset by the stroke width, running from 4 to 96, so the stroked
        // ring stays inside the 0 to 100 space.
        mDrawingRect = new RectF(mOuterRect.left + CIRCLE_STROKE_WIDTH, mOuterRect.top + CIRCLE_STROKE_WIDTH, mOuterRect.right - CIRCLE_STROKE_WIDTH, mOuterRect.bottom - CIRCLE_STROKE_WIDTH);
    }

    private void initDrawingTools() {
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setFilterBitmap(true);

        mArcPaint = getDefaultArcPaint();
        mCirclePaint = getDefaultCirclePaint();
        mTextValuePaint = getDefaultTextPaint();
    }

    public Paint getDefaultArcPaint() {
        Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setStrokeWidth(ARC_STROKE_WIDTH);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setColor(mArcColor);
        return mArcPaint;
    }

    public Paint getDefaultCirclePaint() {
        Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(CIRCLE_STROKE_WIDTH);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setColor(mCircleColor);
        return mArcPaint;
    }

    public Paint getDefaultTextPaint() {
        Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setStrokeWidth(TEXT_STROKE_WIDTH);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.SANS_SERIF);
        return mTextPaint;
    }

    private void drawText(Canvas canvas) {
        // Baseline at y = 60, just below centre; Align.CENTER centres the text horizontally on x =
        // 50.
        canvas.drawText(valueString(mCurrentValue), CENTER, 60, mTextValuePaint);
    }

    public static void drawTextOnCanvasWithMagnifier(Canvas canvas, String text, float x, float y, Paint textPaint) {
        // On API levels above 19, the text is drawn at ten times the size and position on a canvas
        // scaled by 0.1. Size 30 at (50, 60) becomes size 300 at (500, 600), which lands at the
        // same place and size.
        if (Build.VERSION.SDK_INT <= 19) {
            canvas.drawText(text, x, y, textPaint);
        } else {
            float textSize = textPaint.getTextSize();

            canvas.save();

            canvas.scale(0.1f, 0.1f);

            textPaint.setTextSize(textSize * 10);
            canvas.drawText(text, x * 10, y * 10, textPaint);

            canvas.restore();
            // The paint may be shared, so its original text size is restored after the magnified
            // draw.
            textPaint.setTextSize(textSize);
        }
    }

    private String valueString(float value) {
        // The cast truncates toward zero: 42.9 shows "42" and -3.7 shows "-3".
        return String.format("%d", (int) value);
    }

    public void setArcColor(int mArcColor) {
        this.mArcColor = mArcColor;
        // The paint is updated too, because initDrawingTools copied the colour only once.
        mArcPaint.setColor(this.mArcColor);
    }

    public void setCircleColor(int mCircleColor) {
        this.mCircleColor = mCircleColor;
        mCirclePaint.setColor(this.mCircleColor);
    }

    public void setTargetValue(float value) {
        this.mTargetValue = value;
        // The current value is set with the target, so the arc jumps straight to the new value on
        // the next redraw.
        this.mCurrentValue = value;
        invalidate();
    }

    public void setMaxValue(float value) {
        // No invalidate here, so a new maximum shows only at the next redraw, for example after
        // setTargetValue.
        this.mMaxValue = value;
    }

    public void setMinValue(float value) {
        this.mMinValue = value;
    }
}
