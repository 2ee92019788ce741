/*
 * Driving score summary with helpers that pick colour and icon resources and format speed,
 * distance and time. The score is first normalised to a percent of its min–max range, then
 * compared against thresholds read from integer resources. The formatters read the app-wide
 * distance measure for unit labels.
 */
package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.MyApplication;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.DateTime;

public class DrivingSummary implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Read when the class is initialised, so the application instance and its resources must exist
	 * before first use.
	 */
	public static final int RED_SCORE = MyApplication.getInstance()
			.getResources().getInteger(R.integer.score_level_red);
	public static final int ORANGE_SCORE = MyApplication.getInstance()
			.getResources().getInteger(R.integer.score_level_orange);
	public static final int YELLOW_SCORE = MyApplication.getInstance()
			.getResources().getInteger(R.integer.score_level_yellow);
	public enum Span {
		Day, Week, Month, Quarter, HalfYear, Year, LastDays, Custom
	}

	public DateTime FilterBegin;
	public DateTime FilterEnd;
	public static final int DEFAULT_MAX_SCORE = 100;
	public static final int DEFAULT_MIN_SCORE = 0;
	public float MaxScore = DEFAULT_MAX_SCORE;
	public float MinScore;
	public float Score;
	public double MaxSpeed;
	public double DrivingDistance;
	public int DrivingTime;
	public int NumberOfExceptions;

	public static final int DISTANCE_DIGITS = 2;

	/**
	 * Range 0 to 100, with the score taken from the application's default.
	 */
	public static DrivingSummary getDefault() {
		DrivingSummary ds = new DrivingSummary();
		ds.MinScore = DEFAULT_MIN_SCORE;
		ds.MaxScore = DEFAULT_MAX_SCORE;
		ds.Score = MyApplication.getInstance().getDefaultScore();
		return ds;
	}

	/**
	 * Three bands only: at or below red gives red, at or below orange gives amber, and anything
	 * higher, yellow included, gives green. Score 90 on a 0–200 range is 45 percent.
	 */
	public int getScoreIconId() {
		int score = getScoreAsPercent(Score, MinScore, MaxScore);
		if (score <= RED_SCORE) {
			return R.drawable.ic_traffic_red;
		} else if (score <= ORANGE_SCORE) {
			return R.drawable.ic_traffic_amber;
		} else {
			return R.drawable.ic_traffic_green;
		}
	}

	/**
	 * Four bands checked in order red, orange, yellow, green, each bound inclusive.
	 */
	public int getArcColor() {
		int score = getScoreAsPercent(Score, MinScore, MaxScore);
		if (score <= RED_SCORE) {
			return R.color.gauge_red;
		} else if (score <= ORANGE_SCORE) {
			return R.color.gauge_orange;
		} else if (score <= YELLOW_SCORE) {
			return R.color.gauge_yellow;
		} else {
			return R.color.gauge_green;
		}
	}
	/**
	 * Same bands as the arc, returning the transparent colour variants.
	 */
	public int getCircleColor() {
		int score = getScoreAsPercent(Score, MinScore, MaxScore);
		if (score <= RED_SCORE) {
			return R.color.gauge_red_transparent;
		} else if (score <= ORANGE_SCORE) {
			return R.color.gauge_orange_transparent;
		} else if (score <= YELLOW_SCORE) {
			return R.color.gauge_yellow_transparent;
		} else {
			return R.color.gauge_green_transparent;
		}
	}
	/**
	 * Static form for callers that hold only the raw numbers; keep its bands in step with the
	 * instance method.
	 */
	public static int getArcColor(float score, float minScore, float maxScore) {
		int scoreInt = getScoreAsPercent(score, minScore, maxScore);
		if (scoreInt <= RED_SCORE) {
			return R.color.gauge_red;
		} else if (scoreInt <= ORANGE_SCORE) {
			return R.color.gauge_orange;
		} else if (scoreInt <= YELLOW_SCORE) {
			return R.color.gauge_yellow;
		} else {
			return R.color.gauge_green;
		}
	}
	public static int getCircleColor(float score, float minScore, float maxScore) {
		int scoreInt = getScoreAsPercent(score, minScore, maxScore);
		if (scoreInt <= RED_SCORE) {
			return R.color.gauge_red_transparent;
		} else if (scoreInt <= ORANGE_SCORE) {
			return R.color.gauge_orange_transparent;
		} else if (scoreInt <= YELLOW_SCORE) {
			return R.color.gauge_yellow_transparent;
		} else {
			return R.color.gauge_green_transparent;
		}
	}

	/**
	 * Default-locale format with no grouping, exactly two fraction digits and half-up rounding:
	 * 1234.5 gives "1234.50", with the locale's decimal mark.
	 */
	private DecimalFormat getDecimalFormat() {
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
				.getNumberInstance(Locale.getDefault());
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMaximumFractionDigits(DrivingSummary.DISTANCE_DIGITS);
		decimalFormat.setMinimumFractionDigits(DrivingSummary.DISTANCE_DIGITS);
		decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
		return decimalFormat;
	}

	public String formatedSpeed() {
		DistanceMeasure dm = MyApplication.getInstance().getDistanceMeasure();
		// MaxSpeed is shown as stored; no distance factor is applied.
		String formated = getDecimalFormat().format(MaxSpeed);

		formated += " " + dm.getSpeedAbbreviation();
		return formated;
	}

	public String formatedDistance() {
		DistanceMeasure dm = MyApplication.getInstance().getDistanceMeasure();

		// The resource string receives the double distance and the unit abbreviation as its two
		// arguments.
		String formated = String.format(MyApplication.getInstance().getString(
				R.string.score_format_distance), DrivingDistance,
				dm.getAbbreviation());

		return formated;
	}

	public String formatedTime() {
		// DrivingTime is in seconds; 93784 gives 1563 minutes and 26 hours, shown as 1 day, 2
		// hours, 3 minutes.
		int totalMinutes = DrivingTime / 60;
		int hours = totalMinutes / 60;
		String formated;
		if (hours >= 24) {
			formated = String.format(MyApplication.getInstance().getString(
					R.string.score_format_duration_with_days), hours / 24, hours%24,
					totalMinutes % 60);
		} else {
			formated = String.format(MyApplication.getInstance().getString(
					R.string.score_format_duration), hours, totalMinutes % 60);
		}
		return formated;
	}

	private static int getScoreAsPercent(float score, float min, float max) {
		// Truncates toward zero: score 72.9 on 0–100 gives 72. If max equals min the float
		// division gives NaN, cast to 0, or infinity, cast to Integer.MAX_VALUE.
		return (int) ((score - min) * 100 / (max - min));
	}

}
