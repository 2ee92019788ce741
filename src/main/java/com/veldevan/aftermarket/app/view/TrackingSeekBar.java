/*
 * Seek bar that maps its raw progress onto a custom range and records whether the user is
 * dragging. The constructor installs an internal listener on the base class, and the overridden
 * setter only stores the caller's listener, which then receives mapped progress. When the mapped
 * value falls below mAbsMin, invalidate recentres the range at mAbsMin instead of reporting.
 * invalidate(v) sets the range to v/2 through v*2 and puts the thumb in the middle.
 */
package com.veldevan.aftermarket.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class TrackingSeekBar extends AppCompatSeekBar {
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;
    private boolean mIsTracking;
    private int mAbsMin;

    private int mMyMax;
    private int mMyMin;

    public TrackingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Calls super directly because the overridden setter only stores the listener.
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int myProgress = getMyProgress();
                if (myProgress < mAbsMin) {
                    invalidate(mAbsMin);
                } else {
                    if (mOnSeekBarChangeListener != null) {
                        mOnSeekBarChangeListener.onProgressChanged(seekBar, myProgress, fromUser);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mIsTracking = true;
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mIsTracking = false;
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        mOnSeekBarChangeListener = l;

    }

    public boolean isTracking() {
        return mIsTracking;
    }

    public void setAbsMin(int absMin) {
        mAbsMin = absMin;
    }

    public int getMyProgress() {
        int max = this.getMax();
        // max/2 and mMyMax/2 use integer division before becoming floats, so odd values round
        // down.
        float half = max / 2;
        float myHalf = mMyMax / 2;

        float progress = this.getProgress();
        int myProgress;

        if (progress < half) {
            // Piecewise linear mapping: the lower half maps to mMyMin..myHalf and the upper half
            // to myHalf..mMyMax. For example, with max 100 and a range of 50..200, progress 25
            // gives 75 and progress 75 gives 150. Before the first invalidate both bounds are 0,
            // so the result is 0.
            myProgress = Math.round(mMyMin + (progress * (myHalf - mMyMin) / half));
        } else {
            myProgress = Math.round(myHalf + ((progress - half) * (mMyMax - myHalf) / (max - half)));
        }

        return myProgress;
    }

    public void invalidate(int myProgress) {
        // Integer halving, e.g. 15 gives a range of 7 to 30.
        mMyMin = myProgress / 2;
        mMyMax = myProgress * 2;

        int max = this.getMax();

        this.setProgress(max / 2);
    }
}
