/*
 * Draws a seven-bar monthly chart on top of ChartView. The rightmost bar is the newest data item,
 * each bar to its left steps back one item, and slots with no data get only a month label. setData
 * clears the cached cashbacks before handing the data to the superclass. setCashbacks stores the
 * cashback list and the current-month cashback, and starts the bar animation once both are
 * present. drawData renders the title, sub-title, x-axis arrow and bars scaled by mScaleFactor;
 * once the animation is done it adds each bar's score and the cashback that getCashbackForMonth
 * finds by month of year.
 */
package com.veldevan.aftermarket.app.aca;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.ChartView;
import com.veldevan.aftermarket.models.Cashback;
import com.veldevan.aftermarket.models.ScoreListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class ACAChartView extends ChartView {

	/**
	 * Fixed slot count: getDataCount reports it to the superclass, and drawData always lays out
	 * this many slots however many items mData holds.
	 */
	private static final int NUMBER_OF_BARS = 7;

	protected int mArrowSize;

	private List<Cashback> mCashbacks = new ArrayList<Cashback>();
	private Cashback mCurrentMonthCashback = null;

	/**
	 * Formats the short month name for x-axis labels; drawData resets its time zone before each
	 * label, so it is shared mutable state across draws.
	 */
	protected DateFormat mDateFormat = new SimpleDateFormat("MMM",
			Locale.getDefault());

	private int mCurrentMonthColor;

	public ACAChartView(Context context, int width, int height, String title,
			String subTitle, boolean showValues) {
		super(context, width, height, title, subTitle, showValues);

		// Alpha 150 of 255 makes the newest month's bar partly transparent, setting it apart from
		// the others drawn in mBarColor_1.
		mCurrentMonthColor = Color.argb(150, 77, 205, 225);
	}

	@Override
	protected void initDimensions(int width, int height) {

		super.initDimensions(width, height);
		Resources r = mContext.getResources();
		// Length unit of the x-axis arrow: the stub line ends at xk + 0.5 of it and the triangle's
		// tip reaches xk + 1.5 of it.
		mArrowSize = r.getDimensionPixelSize(R.dimen.chartview_arrow_size);
	}

	@Override
	public void setData(ArrayList<ScoreListItem> data,
			boolean animated, boolean inverted) {
		// clear cached cashbacks
		mCashbacks.clear();
		// Cashbacks are cleared first so bars for new data are not labelled with the previous
		// data's cashbacks until setCashbacks runs again.
		super.setData(data, animated, inverted);
	}

	public void setCashbacks(List<Cashback> cashbacks,
			Cashback currentMonthCashback) {
		// A null argument keeps the value already stored, so the list and the current cashback can
		// arrive in separate calls; animation starts only when the list is non-empty and a current
		// cashback is set.
		if (cashbacks != null)
			mCashbacks = cashbacks;
		if (currentMonthCashback != null)
			mCurrentMonthCashback = currentMonthCashback;

		if (mCashbacks != null && mCashbacks.size() > 0
				&& mCurrentMonthCashback != null) {
			// once we got the cashbacks we can animate the bars
			animateBars();
		}
	}

	@Override
	protected void drawData(Canvas canvas) {

		int n = mData.size();
		if (n > 0) {

			Rect bounds = new Rect();
			Path path;
			Paint paint = new Paint();

			float value;
			DateTime dateTime;
			int barColor;

			// draw title
			if (!TextUtils.isEmpty(mTitle)) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setColor(mAxisLabelColor);
				paint.setTextSize(mTitleTextSize);
				paint.getTextBounds(mTitle, 0, mTitle.length(), bounds);
				canvas.drawText(mTitle, mWidth / 2 - bounds.width() / 2,
						mPaddingTop + mTitleTextSize, paint);
			}

			// draw sub-title
			if (!TextUtils.isEmpty(mSubTitle)) {
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(mAxisLabelColor);
				paint.setTextSize(mSubTitleTextSize);
				paint.getTextBounds(mSubTitle, 0, mSubTitle.length(), bounds);
				canvas.drawText(
						mSubTitle,
						mWidth / 2 - bounds.width() / 2,
						mPaddingTop + mTitleTextSize + mSubTitleMargin
								+ mSubTitleTextSize, paint);
			}

			// draw axis
			paint.setColor(mAxisColor);
			paint.setStrokeWidth(mStrokeWidth);

			// draw x-axis
			int x0 = mPaddingLeft;
			int y0 = mHeight - mPaddingBottom - mXaxisMarginBottom;
			// Right end of the axis is the last bar's left edge plus its width; e.g. padding 10,
			// mDeltaX 40 and bar width 30 give 10 + 6 * 40 + 30 = 280.
			int xk = mPaddingLeft + (NUMBER_OF_BARS - 1) * mDeltaX + mBarWidth;
			canvas.drawLine(x0, y0, xk, y0, paint);

			// draw x-axis arrow
			canvas.drawLine(xk, y0, (float) (xk + mArrowSize * 0.5), y0, paint);
			path = new Path();
			path.moveTo((float) (xk + mArrowSize * 1.5), y0);
			path.lineTo((float) (xk + mArrowSize * 0.5),
					(float) (y0 - mArrowSize * 0.5));
			path.lineTo((float) (xk + mArrowSize * 0.5),
					(float) (y0 + mArrowSize * 0.5));
			canvas.drawPath(path, paint);

			// Pixel height left for bars between the axis and the title plus value-text row, so a
			// full-scale bar still has room for its label above.
			int height = (y0 - mPaddingTop - mTitleHeight - mValueTextSize
					- mBarValueMargin - mXaxisBarMargin);

			// bar values for last(this) month and 6 months before

			barColor = mBarColor_1;
			for (int i = 0; i < NUMBER_OF_BARS; i++) {

				// by default no values (no bars)
				value = -1;

				// index counts back from the newest item: i = 6 gives index 1, the last item in
				// mData. With n = 3, slots i = 0 to 3 have index above n and show only a month;
				// e.g. i = 0 is mData.get(0)'s month minus 4.
				int index = NUMBER_OF_BARS - i;
				if (index <= n) {
					// we have data
					value = mData.get(n - index).Score;
					dateTime = mData.get(n - index).StartDate;

				} else {
					// we don't have data => show only the month
					dateTime = mData.get(0).StartDate.minusMonths((index - n));
				}

				int x = x0 + i * mDeltaX;
				int top;

				// draw bars and bar values
				if (value >= 0) {

					// calculate length of the column (value)
					value = (float) Math.floor(value);

					// set bar color default or current month
					if (i == NUMBER_OF_BARS - 1) {
						paint.setColor(mCurrentMonthColor);
					} else {
						paint.setColor(barColor);
					}
					// Bar top is the bar base (y0 - mXaxisBarMargin) minus the value's share of
					// height between mMinValue and mMaxValue, times mScaleFactor; e.g. height 200,
					// min 0, max 100, value 50 and scale 1 give a bar 100 pixels tall.
					top = (int) (mPaddingTop + mTitleHeight + mValueTextSize
							+ mBarValueMargin + height - mScaleFactor * height
							* (value - mMinValue) / (mMaxValue - mMinValue));
					Rect rect = new Rect(x, top, x + mBarWidth, y0 - mXaxisBarMargin);
					canvas.drawRect(rect, paint);

					// draw bar values and cashbacks
					paint.setTypeface(Typeface.DEFAULT_BOLD);
					paint.setTextSize(mValueTextSize);
					// Text is drawn with the same Paint as the bars, so any shader is removed and
					// anti-aliasing turned on before the labels.
					paint.setShader(null);
					paint.setAntiAlias(true);
					// values are drawn only once the bars have finished animating
					if (mShowValues && value > 0 && mScaleFactor > 0.999) {
						String score = String.valueOf((int) value);
						String cashbackText = String.valueOf(mContext
								.getString(R.string.cashback_text,
										getCashbackForMonth(dateTime
												.getMonthOfYear())));
						paint.getTextBounds(score, 0, score.length(), bounds);
						int scoreHeight = bounds.height();
						// The score goes inside the bar only if its height plus a margin above and
						// below fits within the bar's pixel height; otherwise score and cashback
						// are stacked above the bar.
						if (scoreHeight + 2 * mBarValueMargin < y0 - mXaxisBarMargin
								- top) {
							// draw the values inside the bars
							// Score
							paint.setColor(mValueColor);
							canvas.drawText(score, x + mBarWidth / 2
									- bounds.width() / 2,
									(top + mBarValueMargin + scoreHeight), paint);

							// Cashback
							paint.getTextBounds(cashbackText, 0,
									cashbackText.length(), bounds);
							// Even in this branch the cashback sits just above the bar; only the
							// score is inside it.
							paint.setColor(mBarColor_1);
							canvas.drawText(
									cashbackText,
									x + mBarWidth / 2 - bounds.width() / 2,
									top - mBarValueMargin, paint);

						} else {
							// draw out the bars
							paint.setColor(mAxisColor);
							// Score
							canvas.drawText(score, x + mBarWidth / 2
									- bounds.width() / 2, top - mBarValueMargin,
									paint);

							// Cashback, placed above the score
							int cashbackHeight = bounds.height();
							// cashbackHeight holds the score's bounds, taken before bounds is
							// reused for the cashback text, so the cashback is placed clear of the
							// score.
							paint.setColor(mBarColor_1);
							paint.getTextBounds(cashbackText, 0,
									cashbackText.length(), bounds);
							canvas.drawText(cashbackText, x + mBarWidth / 2
									- bounds.width() / 2, top
									- cashbackHeight - (2 * mBarValueMargin),
									paint);
						}
					}

				}

				// draw x-axis labels
				paint.setTextSize(mAxisTextSize);
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(mAxisLabelColor);
				// The formatter's zone follows each DateTime so the label shows the month in that
				// DateTime's own zone rather than the device default.
				mDateFormat.setTimeZone(dateTime.getZone().toTimeZone());
				String month = mDateFormat.format(dateTime.toDate())
						.toUpperCase();
				paint.getTextBounds(month, 0, month.length(), bounds);
				canvas.drawText(month, x + mBarWidth / 2 - bounds.width() / 2,
						y0 + mAxisLabelMargin + mAxisTextSize, paint);
			}

		}

	}

	/**
	 * Returns the whole-number cashback of the first list entry whose StartDate month matches,
	 * ignoring the year. If none matches, it uses the current-month cashback only when month is
	 * today's month, else 0. The int cast truncates fractions.
	 */
	private int getCashbackForMonth(int month) {

		float cashback = 0;

		for (Cashback c : mCashbacks) {
			if (c.StartDate.getMonthOfYear() == month) {
				return (int) c.Cashback;
			}
		}

		// fall back to the current month's cashback if the list has none
		int currentMonth = new DateTime().getMonthOfYear();
		if (month == currentMonth && mCurrentMonthCashback != null) {
			cashback = mCurrentMonthCashback.Cashback;
		}

		return (int) cashback;
	}

	@Override
	protected int getDataCount() {
		return NUMBER_OF_BARS;
	}
}
