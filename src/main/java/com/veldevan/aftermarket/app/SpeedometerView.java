/*
 * Draws a score gauge: a text label with the rounded score and a needle image rotated to match it.
 * setScore maps the score to a rotation in degrees piecewise, giving each of four score bands its
 * own linear arc, while scores below 25 put the needle at a fixed minimum. Construction shows a
 * score of zero without animation.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldevan.aftermarket.R;

public class SpeedometerView extends RelativeLayout
{
    private static final String TAG = SpeedometerView.class.getSimpleName();
    private TextView scoreTextView;
    private ImageView needleImageView;

    private static final float MAX_VALUE = 100f;
    private static final float FIRST_RANGE_START_VALUE = 25f;
    private static final float SECOND_RANGE_START_VALUE = 65f;
    private static final float THIRD_RANGE_START_VALUE = 75f;
    private static final float FOURTH_RANGE_START_VALUE = 85f;
    private static final float GAUGE_SIZE = 202.5f;
    /**
     * Equals 22.5, so the offsets used below are -90 degrees for the bands and -101.25 degrees for
     * the lowest position.
     */
    private static final float GAUGE_UNIT_SIZE = GAUGE_SIZE / 9f;

    public SpeedometerView(Context context)
    {
        super(context);
        init();
    }

    public SpeedometerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SpeedometerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.view_speedometer, this);
        needleImageView = (ImageView) findViewById(R.id.needle_imageView);
        scoreTextView = (TextView) findViewById(R.id.score_textView);

        setScore(0, false);
    }

    private void setScore(float value, boolean animate)
    {
        scoreTextView.setText(String.valueOf(Math.round(value)));

        float gaugeValue;
        if (value < FIRST_RANGE_START_VALUE)
        {
            // Below the first band the needle sits at -101.25 degrees, 11.25 degrees before the
            // first band's own start of -89.
            gaugeValue = GAUGE_UNIT_SIZE * -4.5f;
        }
        else
        {
            float fromValue;
            float toValue;
            float fromGaugeValue;
            float toGaugeValue;

            // Each score range is mapped linearly onto its own arc of the gauge
            if (value < SECOND_RANGE_START_VALUE)
            {
                fromValue = FIRST_RANGE_START_VALUE;
                // Each band ends one below the next band's start, so a value such as 64.5 maps
                // slightly past 44, just into the gap before 46.
                toValue = SECOND_RANGE_START_VALUE - 1;
                fromGaugeValue = 1f;
                toGaugeValue = 44f;
            }
            else if (value >= SECOND_RANGE_START_VALUE && value < THIRD_RANGE_START_VALUE)
            {
                fromValue = SECOND_RANGE_START_VALUE;
                toValue = THIRD_RANGE_START_VALUE - 1;
                fromGaugeValue = 46f;
                toGaugeValue = 89f;
            }
            else if (value >= THIRD_RANGE_START_VALUE && value < FOURTH_RANGE_START_VALUE)
            {
                fromValue = THIRD_RANGE_START_VALUE;
                toValue = FOURTH_RANGE_START_VALUE - 1;
                fromGaugeValue = 91f;
                toGaugeValue = 134f;
            }
            else
            {
                fromValue = FOURTH_RANGE_START_VALUE;
                toValue = MAX_VALUE;
                fromGaugeValue = 136f;
                toGaugeValue = GAUGE_SIZE;
            }

            // Example: a score of 45 gives 1 + 43 * (20 / 39) - 90 ≈ -66.95 degrees, and 100 gives
            // 202.5 - 90 = 112.5; scores above 100 extrapolate beyond that.
            gaugeValue = fromGaugeValue + ((toGaugeValue - fromGaugeValue) * ((value - fromValue) / (toValue - fromValue))) + (GAUGE_UNIT_SIZE * -4f);
        }
        Log.i(TAG, "gaugeValue: " + gaugeValue);

        if (animate)
        {
            // Rotates from the current angle; the shown callers only pass false, so the public
            // setScore always sets the angle at once.
            needleImageView.animate().rotation(gaugeValue).start();
        }
        else
        {
            needleImageView.setRotation(gaugeValue);
        }
    }

    public void setScore(float value)
    {
        setScore(value, false);
    }
}
