/*
 * Shows one driving score for a time span as a circular gauge, a stepped gauge image or a
 * speedometer, chosen by the configured score indicator type. newInstance stores the summary and
 * span in fields, and onSaveInstanceState serializes them so onCreateView can restore them after
 * recreation. onCreateView picks and fills the indicator and writes the title and the date range.
 * Later the pager adapter can push new data through setScore followed by refresh, which redraws
 * the same kind of indicator. When there is no summary yet, only the right indicator is made
 * visible.
 */
package com.veldevan.aftermarket.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.ScpDateTimeFormatter;

/**
 * Class for displaying score item visually.
 */
public class ScoreFragment extends Fragment {

    /**
     * Indicator type strings compared with the configuration value. Any other value selects the
     * circular gauge.
     */
    private static final String SPEEDOMETER_INDICATOR_TYPE = "Speedometer";
    private static final String IMAGES_SCORE_INDICATOR_TYPE = "Images";
    private GaugeCircleView mGaugeView;
    private ImageView mGaugeImageView;
    private SpeedometerView mSpeedometerView;
    private View mView;
    private DrivingSummary mDrivingSummary;
    private DrivingSummary.Span mSpan;
    /**
     * Bundle keys for saving and restoring the span and the summary.
     */
    public static final String STATE_SPAN = "span";
    public static final String STATE_DRIVING_SUMMARY = "drivingSummary";

    /**
     * Values are set on fields rather than on fragment arguments, so they survive recreation only
     * through onSaveInstanceState.
     */
    public static ScoreFragment newInstance(DrivingSummary drivingSummary, DrivingSummary.Span span) {
        ScoreFragment scoreFragment = new ScoreFragment();
        scoreFragment.mDrivingSummary = drivingSummary;
        scoreFragment.mSpan = span;
        return scoreFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_score, container, false);

        mGaugeView = (GaugeCircleView)mView.findViewById(R.id.gauge_view);
        mGaugeImageView = (ImageView)mView.findViewById(R.id.gauge_imageView);
        mSpeedometerView = (SpeedometerView)mView.findViewById(R.id.speedometerView);

        // After recreation the saved values replace the fields, which are null on a fragment
        // rebuilt by the system.
        if (savedInstanceState != null) {
            mSpan = (DrivingSummary.Span)savedInstanceState.getSerializable(STATE_SPAN);
            mDrivingSummary = (DrivingSummary)savedInstanceState.getSerializable(STATE_DRIVING_SUMMARY);
        }

        // setTitle reads mView, so it runs only after inflation.
        if (mSpan != null) {
            setTitle(mSpan);
        }
        // With data, the matching setter both shows its indicator and fills it. The span text is
        // then set from the summary's filter dates.
        if (mDrivingSummary != null) {
            switch (ConfigurationHelper.getInstance(getActivity()).getScoreIndicatorType()){
                case SPEEDOMETER_INDICATOR_TYPE:
                    mGaugeView.setVisibility(View.GONE);
                    mGaugeImageView.setVisibility(View.GONE);
                    mSpeedometerView.setVisibility(View.VISIBLE);
                    setSpeedometerGaugeValue(mDrivingSummary);
                    break;
                case IMAGES_SCORE_INDICATOR_TYPE:
                    setGaugeImageValue(mDrivingSummary);
                    break;
                default:
                    setGaugeValue(mDrivingSummary);
                    break;
            }
            setSpanText(mSpan, mDrivingSummary);
        } else {
            // Without data, only visibility is set, so the right indicator shows empty until
            // refresh fills it.
            switch (ConfigurationHelper.getInstance(getActivity()).getScoreIndicatorType()){
                case SPEEDOMETER_INDICATOR_TYPE:
                    mGaugeView.setVisibility(View.GONE);
                    mGaugeImageView.setVisibility(View.GONE);
                    mSpeedometerView.setVisibility(View.VISIBLE);
                    break;
                case IMAGES_SCORE_INDICATOR_TYPE:
                    mGaugeView.setVisibility(View.GONE);
                    mGaugeImageView.setVisibility(View.VISIBLE);
                    mSpeedometerView.setVisibility(View.GONE);
                    break;
                default:
                    mGaugeView.setVisibility(View.VISIBLE);
                    mGaugeImageView.setVisibility(View.GONE);
                    mSpeedometerView.setVisibility(View.GONE);
                    break;
            }
        }
        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are stored as Serializable so onCreateView can read them back.
        outState.putSerializable(STATE_DRIVING_SUMMARY, mDrivingSummary);
        outState.putSerializable(STATE_SPAN, mSpan);
        super.onSaveInstanceState(outState);
    }

    /**
     * Only stores the data; call refresh to redraw.
     */
    public void setScore(DrivingSummary drivingSummary) {
        mDrivingSummary = drivingSummary;
    }

    /**
     * Shows the message in red in the score text. Before the view exists the message is ignored.
     */
    public void setError(String message) {
        setText(message, true);
    }

    /**
     * Redraws the span text and the indicator from the current fields. The fragment must be
     * attached, because this reads getActivity and resources.
     */
    public void refresh() {
        setSpanText(mSpan, mDrivingSummary);

        switch (ConfigurationHelper.getInstance(getActivity()).getScoreIndicatorType()){
            case SPEEDOMETER_INDICATOR_TYPE:
                setSpeedometerGaugeValue(mDrivingSummary);
                break;
            case IMAGES_SCORE_INDICATOR_TYPE:
                setGaugeImageValue(mDrivingSummary);
                break;
            default:
                setGaugeValue(mDrivingSummary);
                break;
        }
    }

    /**
     * Show gauge with driving score.
     * @param drivingSummary - current driving score
     */
    private void setGaugeValue(DrivingSummary drivingSummary) {
        // Visibility is set before the null check, so a null summary still shows an empty circular
        // gauge.
        mGaugeView.setVisibility(View.VISIBLE);
        mGaugeImageView.setVisibility(View.GONE);
        mSpeedometerView.setVisibility(View.GONE);

        if (drivingSummary == null)
            return;

        // The summary supplies color resource ids, which are resolved to colors here.
        mGaugeView.setArcColor(getResources().getColor(drivingSummary.getArcColor()));
        mGaugeView.setCircleColor(getResources().getColor(drivingSummary.getCircleColor()));
        mGaugeView.setMinValue(drivingSummary.MinScore);
        mGaugeView.setMaxValue(drivingSummary.MaxScore);
        // The score is rounded to a whole number, so 72.5 becomes 73 and 72.4 becomes 72.
        mGaugeView.setTargetValue(Math.round(drivingSummary.Score));
    }

    /**
     * Show gauge pic with driving score.
     * @param drivingSummary - current driving score
     */
    private void setGaugeImageValue(DrivingSummary drivingSummary) {
        mGaugeView.setVisibility(View.GONE);
        mGaugeImageView.setVisibility(View.VISIBLE);
        mSpeedometerView.setVisibility(View.GONE);

        // Thresholds are checked from highest down, and the first match wins. A score of 97 fails
        // 110 but passes 95 and shows ic_jauge5, while 24.9 falls through to ic_jauge0. The
        // summary must be non-null here, because Score is read directly.
        if (drivingSummary.Score >= 5000) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge11);
        } else if (drivingSummary.Score >= 600) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge10);
        } else if (drivingSummary.Score >= 300) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge9);
        } else if (drivingSummary.Score >= 150) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge8);
        } else if (drivingSummary.Score >= 130) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge7);
        } else if (drivingSummary.Score >= 110) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge6);
        } else if (drivingSummary.Score >= 95) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge5);
        } else if (drivingSummary.Score >= 90) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge4);
        } else if (drivingSummary.Score >= 75) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge3);
        } else if (drivingSummary.Score >= 50) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge2);
        } else if (drivingSummary.Score >= 25) {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge1);
        } else {
            mGaugeImageView.setImageResource(R.drawable.ic_jauge0);
        }
    }

    /**
     * Show speedometer with driving score.
     * @param drivingSummary - current driving score
     */
    private void setSpeedometerGaugeValue(DrivingSummary drivingSummary) {
        mGaugeView.setVisibility(View.GONE);
        mGaugeImageView.setVisibility(View.GONE);
        mSpeedometerView.setVisibility(View.VISIBLE);

        // A missing summary shows the speedometer at zero.
        float score = 0;
        if (drivingSummary != null) {
            score = drivingSummary.Score;
        }

        mSpeedometerView.setScore(score);
    }

    private void setText(String text, boolean isError) {
        // Does nothing before onCreateView has inflated mView.
        if (mView != null) {
            TextView textView = (TextView) mView.findViewById(R.id.score_text);
            textView.setText(text);

            if (isError) {
                textView.setTextColor(Color.RED);
            } else {
                // The normal text colour needs a context, so it is left unchanged while the
                // fragment is detached.
                if (getActivity() != null) {
                    textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_text_color));
                }
            }
        }
    }

    private void setSpanText(DrivingSummary.Span span, DrivingSummary drivingSummary) {
        // The date pattern comes from a string resource, so the format follows the app's
        // resources.
        String format = getString(R.string.score_format_date);
        ScpDateTimeFormatter fmt = ScpDateTimeFormatter.forPattern(format);
        // Text is written only when the summary has both a begin and an end date. Otherwise the
        // previous text stays.
        if (drivingSummary != null && drivingSummary.FilterEnd != null && drivingSummary.FilterBegin != null) {
            // A day span shows the score-for prefix and the end date. Other spans show begin -
            // end.
            if (span == DrivingSummary.Span.Day) {
                setText(getResources().getString(R.string.score_for) + " " + fmt.print(drivingSummary.FilterEnd), false);
            } else {
                setText(fmt.print(drivingSummary.FilterBegin) + " - " + fmt.print(drivingSummary.FilterEnd), false);
            }
        }
    }

    private void setTitle(DrivingSummary.Span span)
    {
        // Day through Year each get their own label, and LastDays reuses the this-month label.
        TextView allTimeView = (TextView) mView.findViewById(R.id.score_title);
        switch (span)
        {
            case Day:
                allTimeView.setText(R.string.today);
                break;
            case Week:
                allTimeView.setText(R.string.this_week);
                break;
            case Month:
                allTimeView.setText(R.string.this_month);
                break;
            case Quarter:
                allTimeView.setText(R.string.quarter);
                break;
            case HalfYear:
                allTimeView.setText(R.string.half_year);
                break;
            case Year:
                allTimeView.setText(R.string.twelve_months);
                break;
            case LastDays:
                allTimeView.setText(R.string.this_month);
                break;
        }
        // The title is hidden when it ends up empty, for example for a span without a case here
        // whose layout text is empty.
        if (allTimeView.getText().length() <= 0) {
            allTimeView.setVisibility(View.GONE);
        } else {
            allTimeView.setVisibility(View.VISIBLE);
        }
    }
}
