/*
 * Dialog preference that lets the user pick a float with a seek bar and persists it only when the
 * dialog is confirmed. Seek-bar progress p stands for (p + 100) / 100, so the bar covers 1.0 up to
 * maxValue / 100. Opening the dialog reloads the persisted value, the listener copies slider moves
 * into currentValue, and a positive close writes that value back and adopts it as selectedValue.
 */
package com.veldevan.aftermarket.mhub;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veldevan.aftermarket.R;

public class TripStopPreference extends DialogPreference {
	private static final String TAG = "TripStopPreference";

	/**
	 * Last confirmed value; currentValue holds the pending one while the dialog is open.
	 */
	private float selectedValue;
	private float currentValue;
	private float maxValue = DEFAULT_MAX_VALUE;

	private TextView valueTextView;
	private SeekBar mSeekBar;

	private static final float MIN_VALUE = 100;
	private static final float DEFAULT_MAX_VALUE = 1500;
	private static final float STEP = 1;

	public TripStopPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pref_trip_stop_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	public TripStopPreference(Context context, float maxValue) {
		this(context, null);
		if (maxValue > 0) {
			// Scaled into seek-bar units: a maxValue of 20 gives 2000, so the bar max becomes
			// 1900; zero or negative input keeps 1500.
			this.maxValue = maxValue * 100;
		}
	}

	SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			Log.i(TAG, "progress: " + progress);
			float newValue = (progress + MIN_VALUE) / 100;
			// Drops the fractional part: progress 350 gives 4.5, then 4.0.
			currentValue = newValue - (newValue % STEP);
			setValueTitle(currentValue);
		}
	};

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// Reloads the persisted value on every open, so a slider change cancelled earlier is
		// discarded.
		onSetInitialValue(true, 5.0f);

		mSeekBar = (SeekBar) view.findViewById(R.id.seekBar);
		valueTextView = (TextView) view.findViewById(R.id.valueTextView);

		mSeekBar.setMax((int) (maxValue - MIN_VALUE));

		float value = selectedValue;
		setValueTitle(value);
		// Inverse of the listener's mapping: 5.0 becomes progress 400.
		int progress = (int) (value * 100 - MIN_VALUE);
		mSeekBar.setProgress(progress);

		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			persistFloat(currentValue);
			selectedValue = currentValue;
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		// A null default leaves both values untouched.
		if (defaultValue == null) {
			return;
		}

		super.onSetInitialValue(restorePersistedValue, defaultValue);
		if (restorePersistedValue) {
			selectedValue = getPersistedFloat(5.0f);
			// Values below 1 lie under the bar's minimum, so they are reset to 5.0 and written
			// back.
			if (selectedValue < 1) {
				selectedValue = 5.0f;
				persistFloat(selectedValue);
			}

		} else {
			selectedValue = 5.0f;
			persistFloat(selectedValue);
		}
		currentValue = selectedValue;
		Log.i(TAG, "selectedValue:"+selectedValue);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getFloat(index, 5.0f);
	}

	private void setValueTitle(float value) {
		// With STEP at 1 the minutes part comes out 0, so 4.0 shows as "4:00 min".
		int intPart = (int) (value / STEP);
		int hours = (int) Math.floor(intPart / STEP);
		intPart -= hours * STEP;
		int minutes = (int) (60 * intPart);

		String titleValue = hours + ":" + String.format("%02d", minutes)
				+ " min";
		valueTextView.setText(titleValue);
	}
}
