/*
 * Bar-chart View of ScoreListItem scores that draws gradient-filled bars, rotated min/mid/max
 * labels on the left, an x-axis with a dot and rotated date label under labelled bars, and an
 * optional centred title and subtitle. Width and height come from the constructor and are not
 * measured, and setData works out the value range and bar spacing that drawData later reads. To
 * animate, AnimationThread raises mScaleFactor from 0 to 1 over 400 ms and calls postInvalidate.
 * mScaleFactor and doExit are changed while holding the view's monitor, so a thread flagged to
 * exit cannot overwrite a value set for a newer animation.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.ScoreListItem;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ChartView extends View {
	/**
	 * With DIRECTION_UP the gradient has mBarColor_2 at the top and mBarColor_1 at the bottom, and
	 * the min and max labels use matching colours; DIRECTION_DOWN swaps both.
	 */
	public static final int DIRECTION_UP = 1;
	public static final int DIRECTION_DOWN = 2;
	/**
	 * setData replaces this with the caller's list.
	 */
	protected ArrayList<ScoreListItem> mData = new ArrayList<ScoreListItem>();
    protected int mBackgroundColor = Color.TRANSPARENT;
	protected int mWidth;
	protected int mHeight;
	protected int mPaddingLeft;
	protected int mPaddingRight;
    protected int mPaddingTop;
    protected int mPaddingBottom;
	/**
	 * mBarWidth is each bar's width; mDeltaX is the distance between the left edges of
	 * neighbouring bars. Both are set in setData.
	 */
	protected int mBarWidth;
	protected int mDeltaX;
	protected int mBarColor_1;
	protected int mBarColor_2;
	protected int mBarMiddleColor;
    protected int mAxisColor;
    protected int mValueColor;
    protected int mAxisLabelColor;
	protected int mBarValueMargin;
    protected int mXaxisBarMargin;
    protected int mXaxisMarginBottom;
    protected int mAxisLabelMargin;
	protected int mPointRadius;
    protected int mStrokeWidth;
    protected boolean mShowValues = false;
    protected int mTitleTextSize;
    protected int mSubTitleTextSize;
    protected int mValueTextSize;
    protected int mAxisTextSize;
	/**
	 * Vertical range mapped onto chartHeight in drawData; set in setData within 0..100.
	 */
	protected float mMinValue;
	protected float mMaxValue;
	/**
	 * Growth factor from 0 to 1 multiplied into bar heights; written by AnimationThread and read
	 * by onDraw on the UI thread.
	 */
	protected volatile float mScaleFactor = 1;
    protected int mGradientDirection = DIRECTION_UP;
    protected String mTitle;
    protected String mSubTitle;
    protected int mTitleMargin;
    protected int mSubTitleMargin;
    /**
     * Vertical space taken by the title block, subtracted from chartHeight; stays 0 when there is
     * no title.
     */
    protected int mTitleHeight;

	protected Context mContext;
	
	/**
	 * Formats StartDate for a date label when the item has no dt text.
	 */
	protected DateFormat mDateFormat = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());

	public class AnimationThread extends Thread {

		/**
		 * Set by setData or animateBars to stop an older animation; checked under the lock before
		 * each write.
		 */
		public volatile boolean doExit;
		private long animationMillis;
		private long startTime;
		private long endTime;

		public AnimationThread(int millis) {
			super();
			animationMillis = millis;
			doExit = false;
		}

		@Override
		public void run() {
			startTime = System.currentTimeMillis();
			endTime = startTime + animationMillis;
			// Steps roughly every 20 ms. Example: 200 ms into a 400 ms run, mScaleFactor is 200 /
			// 400 = 0.5.
			while ((System.currentTimeMillis() < endTime) && !doExit) {
				try {
					sleep(20);
				} catch (Exception e) {
				}
				// Locking and rechecking doExit stops a superseded thread from overwriting the 0
				// set by a newer animateBars call.
				synchronized (ChartView.this) {
					if (!doExit) {
						mScaleFactor = ((float) (System.currentTimeMillis() - startTime)) / (1f * animationMillis);
					}
				}
				postInvalidate();
			}
			// The last step in the loop can land slightly off 1, for example 410 / 400 = 1.025, so
			// a thread that was not told to exit snaps the factor to exactly 1.
			synchronized (ChartView.this) {
				if (!doExit) {
					mScaleFactor = 1;
				}
			}
			postInvalidate();
		}
	}

	protected AnimationThread mAnimationThread;

	/**
	 * mTitle and mSubTitle are assigned before initDimensions because it uses them to size
	 * mTitleHeight. Width and height are in pixels.
	 */
	public ChartView(Context context, int width, int height, String title, String subtitle, boolean showValues) {
		super(context);
		mContext = context;
        mTitle = title;
        mSubTitle = subtitle;
        mShowValues = showValues;
		initDimensions(width, height);
        initColors();
	}

	public ChartView(Context context, int width, int height) {
        this(context, width, height, null, null, false);
	}

	protected void initDimensions(int viewWidth, int viewHeight) {
		mWidth = viewWidth;
		mHeight = viewHeight;
		Resources resources = mContext.getResources();

        mTitleTextSize = resources.getDimensionPixelSize(R.dimen.chartview_title_text_size);
        mSubTitleTextSize = resources.getDimensionPixelSize(R.dimen.chartview_subtitle_text_size);
        mValueTextSize = resources.getDimensionPixelSize(R.dimen.chartview_value_text_size);
        mAxisTextSize = resources.getDimensionPixelSize(R.dimen.chartview_axis_text_size);
        mPaddingLeft = resources.getDimensionPixelSize(R.dimen.chartview_padding_left);
        mPaddingRight = resources.getDimensionPixelSize(R.dimen.chartview_padding_right);
        mPaddingTop = resources.getDimensionPixelSize(R.dimen.chartview_padding_top);
        mPaddingBottom = resources.getDimensionPixelSize(R.dimen.chartview_padding_bottom);
        mTitleMargin = resources.getDimensionPixelSize(R.dimen.chartview_title_margin);
        mSubTitleMargin = resources.getDimensionPixelSize(R.dimen.chartview_subtitle_margin);
        // Example: title size 20, subtitle margin 4, subtitle size 14 and title margin 10 give
        // mTitleHeight 48; without a subtitle it is 30. A subtitle alone reserves no height.
        if (!TextUtils.isEmpty(mTitle)) {
            mTitleHeight = mTitleTextSize;
            if (!TextUtils.isEmpty(mSubTitle)) {
                mTitleHeight += mSubTitleMargin;
                mTitleHeight += mSubTitleTextSize;
            } 
            mTitleHeight += mTitleMargin;
        }
		mXaxisBarMargin = resources.getDimensionPixelSize(R.dimen.chartview_xaxis_bar_margin);
        mXaxisMarginBottom = resources.getDimensionPixelSize(R.dimen.chartview_xaxis_margin_bottom);
        mAxisLabelMargin = resources.getDimensionPixelSize(R.dimen.chartview_axis_label_margin);
		mBarValueMargin = resources.getDimensionPixelSize(R.dimen.chartview_bar_value_margin);
		mPointRadius = resources.getDimensionPixelSize(R.dimen.chartview_point_radius);
        mStrokeWidth = resources.getDimensionPixelSize(R.dimen.chartview_stroke_width);
	}

	private void initColors() {
		Resources resources = mContext.getResources();
		mBarColor_1 = resources.getColor(R.color.chartview_bar_1);
		mBarColor_2 = resources.getColor(R.color.chartview_bar_2);
		mBarMiddleColor = resources.getColor(R.color.chartview_bar_middle);
		mAxisColor = resources.getColor(R.color.chartview_axis);
        mValueColor = resources.getColor(R.color.chartview_value);
        mAxisLabelColor = resources.getColor(R.color.chartview_axis_label);
	}

	public void setData(ArrayList<ScoreListItem> data, boolean scaleToData, boolean animate) {
		mData = data;

		// Starting min at 100 and max at 0 lets the first score from 0..100 replace both.
		// Widening: scores 35 and 72 give a range of 25..82; a lowest score of 10 or less pins min
		// to 0, and a highest of 90 or more pins max to 100.
		mMinValue = 100;
		mMaxValue = 0;

		if (scaleToData) {
			for (int i = 0; i < mData.size(); i++) {
				ScoreListItem scoreListItem = mData.get(i);
				if (scoreListItem.Score < mMinValue) {
					mMinValue = scoreListItem.Score;
				}
				if (scoreListItem.Score > mMaxValue) {
					mMaxValue = scoreListItem.Score;
				}
			}
			if (mMinValue <= 10) {
				mMinValue = 0;
			} else {
				mMinValue -= 10;
			}
			if (mMaxValue >= 90) {
				mMaxValue = 100;
			} else {
				mMaxValue += 10;
			}
		} else {
			mMinValue = 0;
			mMaxValue = 100;
		}

		int dataCount = getDataCount();
		if (dataCount == 0) {
			mDeltaX = 0;
			mBarWidth = 0;
		} else {
			// Each gap is a quarter of a bar, so n bars take n + 0.25(n-1) bar widths. Example:
			// 300 px of inner width and 5 bars give 300 / 6 = 50 px bars, and mDeltaX = 50 / 0.8 =
			// 62 after truncation.
			mBarWidth = (int) (((mWidth - mPaddingLeft - mPaddingRight) / (dataCount + (dataCount - 1) * 0.25f)));
			mDeltaX = (int) (mBarWidth / 0.8f);
		}
		// Any running animation is told to stop; without animation the bars are drawn at full
		// height at once.
		synchronized (this) {
			if (mAnimationThread != null) {
				mAnimationThread.doExit = true;
			}
			if (!animate) {
				mScaleFactor = 1;
			}
		}
		if (animate) {
			animateBars();
		}
	}

	/**
	 * Used for the bar layout in setData, while drawData reads mData.size() directly.
	 */
	protected int getDataCount() {
		return mData.size();
	}

	/**
	 * Restarts growth from zero: the old thread is flagged under the lock, then a new 400 ms
	 * thread takes its place.
	 */
	public void animateBars() {
		synchronized (this) {
			mScaleFactor = 0;
			if (mAnimationThread != null) {
				mAnimationThread.doExit = true;
			}
		}
		mAnimationThread = new AnimationThread(400);
		mAnimationThread.start();
	}

	public void setGradientDirection(int direction) {
		mGradientDirection = direction;
	}

	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public void showValues(boolean showValues) {
		mShowValues = showValues;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (canvas != null) {
			// Exceptions thrown while drawing are printed and do not propagate out of onDraw.
			try {
                canvas.drawColor(mBackgroundColor);
                drawData(canvas);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void drawData(Canvas canvas) {

		int count = mData.size();

		// With an empty list only the background colour from onDraw appears.
		if (count > 0) {
			Rect bounds = new Rect();
			Paint paint = new Paint();
            if (!TextUtils.isEmpty(mTitle)) {
                paint.setColor(mAxisLabelColor);
                paint.setTextSize(mTitleTextSize);
                paint.getTextBounds(mTitle, 0, mTitle.length(), bounds);
                // Centred horizontally, x = half the view width minus half the text width, with
                // the baseline at mPaddingTop + mTitleTextSize.
                canvas.drawText(mTitle, mWidth / 2 - bounds.width() / 2,
                        mPaddingTop + mTitleTextSize, paint);
            }
            if (!TextUtils.isEmpty(mSubTitle)) {
                paint.setColor(mAxisLabelColor);
                paint.setTextSize(mSubTitleTextSize);
                paint.getTextBounds(mSubTitle, 0, mSubTitle.length(), bounds);
                canvas.drawText(mSubTitle, mWidth / 2 - bounds.width() / 2,
                        mPaddingTop + mTitleTextSize + mSubTitleMargin + mSubTitleTextSize, paint);
            }
            paint.setColor(mAxisColor);
            paint.setStrokeWidth(mStrokeWidth);
            // The axis runs from the left padding to the right edge of the last bar.
            canvas.drawLine(mPaddingLeft, mHeight - mPaddingBottom - mXaxisMarginBottom, mPaddingLeft + (count - 1) * mDeltaX + mBarWidth, 
                    mHeight - mPaddingBottom - mXaxisMarginBottom, paint);
			// y_start is the common bottom of all bars, mXaxisBarMargin above the axis line;
			// chartHeight is the room left above it.
			int chartHeight = mHeight - mPaddingTop - mPaddingBottom - mXaxisMarginBottom - mTitleHeight - mXaxisBarMargin;
            int y_start = mHeight - mPaddingBottom - mXaxisMarginBottom - mXaxisBarMargin;
            paint.setTextSize(mAxisTextSize);
            if (mGradientDirection == DIRECTION_UP) {
                paint.setColor(mBarColor_1);
            } else {
                paint.setColor(mBarColor_2);
            }
            String minValueString = String.format("%d", (int)mMinValue);
            paint.getTextBounds(minValueString, 0, minValueString.length(), bounds);
            // Each left label is rotated -90 degrees about its anchor so it reads bottom to top,
            // and the canvas is rotated back so later drawing is unaffected.
            canvas.rotate(-90, mPaddingLeft - mAxisLabelMargin, y_start);
            canvas.drawText(minValueString, mPaddingLeft - mAxisLabelMargin - bounds.width() / 2, y_start, paint);
            canvas.rotate(+90, mPaddingLeft - mAxisLabelMargin, y_start);
            
            paint.setColor(mBarMiddleColor);
            // The cast applies to the sum, and integer division follows. Example: 25 and 82 give
            // 107 / 2 = 53.
            String midValueString = String.format("%d", (int)(mMaxValue + mMinValue) / 2);
            paint.getTextBounds(midValueString, 0, midValueString.length(), bounds);
            canvas.rotate(-90, mPaddingLeft - mAxisLabelMargin, y_start - chartHeight / 2);
            canvas.drawText(midValueString, mPaddingLeft - mAxisLabelMargin - bounds.width() / 2, y_start - chartHeight / 2, paint);
            canvas.rotate(+90, mPaddingLeft - mAxisLabelMargin, y_start - chartHeight / 2);
            
            if (mGradientDirection == DIRECTION_UP) {
                paint.setColor(mBarColor_2);
            } else {
                paint.setColor(mBarColor_1);
            }
            String maxValueString = String.format("%d", (int)mMaxValue);
            paint.getTextBounds(maxValueString, 0, maxValueString.length(), bounds);
            canvas.rotate(-90, mPaddingLeft - mAxisLabelMargin, y_start - chartHeight);
            canvas.drawText(maxValueString, mPaddingLeft - mAxisLabelMargin - bounds.width() / 2, y_start - chartHeight, paint);
            canvas.rotate(+90, mPaddingLeft - mAxisLabelMargin, y_start - chartHeight);
            
			for (int i = 0; i < count; i++) {
				ScoreListItem scoreListItem = mData.get(i);
				float value = scoreListItem.Score;
                float y1 = mGradientDirection == DIRECTION_UP ? 0 : chartHeight;
                float y2 = mGradientDirection == DIRECTION_UP ? chartHeight : 0;
                // The gradient is defined from canvas y 0 to chartHeight, so bar colour depends on
                // screen height and not on each bar's own length.
                LinearGradient gradient = new LinearGradient(0, y1, 0, y2, mBarColor_2, mBarColor_1, Shader.TileMode.CLAMP);
				paint.setShader(gradient);
				
				int x = mPaddingLeft + i * mDeltaX;
				// Example: y_start 400, chartHeight 300, range 25..82 and value 53 give 300 × 28 /
				// 57 ≈ 147, so y = 252; at mScaleFactor 0.5 it is 326.
				int y = (int) (y_start - mScaleFactor * chartHeight * (value - mMinValue) / (mMaxValue - mMinValue));
				canvas.drawRect(new Rect(x, y, x + mBarWidth, y_start), paint);

				// With many bars only every fifth one gets a value and a date label
				if ((count < 15) || (i % 5 == 0) || (i == 0)) {
					// The shader is cleared so text and the axis dot are drawn in solid colours.
					paint.setShader(null);
					paint.setAntiAlias(true);
                    paint.setTextSize(mValueTextSize);

                    // Values appear only for positive scores once the animation has practically
                    // ended.
                    if (mShowValues && (value > 0) && (mScaleFactor > 0.999)) {
						String valueString_1 = String.format("%d", (int)value);
						paint.getTextBounds(valueString_1, 0, valueString_1.length(), bounds);
						// The value goes inside the top of the bar when the bar is taller than the
						// text plus two margins; otherwise it sits above the bar in mBarColor_1.
						if (2 * mBarValueMargin + bounds.height() < y_start - y) {
                            paint.setColor(mValueColor);
							canvas.drawText(valueString_1, x + mBarWidth / 2 - bounds.width() / 2,
									y + mBarValueMargin + bounds.height(), paint);
						} else {
                            paint.setColor(mBarColor_1);
							canvas.drawText(valueString_1, x + mBarWidth / 2 - bounds.width() / 2,
									y - mBarValueMargin, paint);
						}
                    }
                    
                    paint.setColor(mAxisLabelColor);
                    // A dot on the x-axis under the centre of the bar marks the labelled bar.
                    canvas.drawCircle(x + mBarWidth / 2, mHeight - mPaddingBottom - mXaxisMarginBottom,
                            mPointRadius, paint);
                    String dateLabel;
                    // The dt text is used when present; otherwise StartDate is shown in "MMM,
                    // yyyy" form.
                    if (scoreListItem.dt != null) {
                        dateLabel = scoreListItem.dt;
                    } else {
                        dateLabel = mDateFormat.format(scoreListItem.StartDate.toDate());
                    }
                    paint.setTextSize(mAxisTextSize);
                    paint.getTextBounds(dateLabel, 0, dateLabel.length(), bounds);
                    
                    // Rotated -90 degrees about (labelX, labelY), the text runs upward from
                    // labelY. Adding its width puts its top end mAxisLabelMargin below the axis,
                    // and half its height centres it under the bar.
                    int labelX = x + mBarWidth / 2 + Math.abs(bounds.height()) / 2;
                    int labelY = mAxisLabelMargin + mHeight - mPaddingBottom - mXaxisMarginBottom + bounds.width();
                    canvas.rotate(-90, labelX, labelY);
                    canvas.drawText(dateLabel, labelX, labelY, paint);
                    canvas.rotate(+90, labelX, labelY);
                }
			} 
		}
	}
}
