/*
 * Pager adapter that lazily creates and caches one ScoreFragment per position from parallel span
 * and score arrays. setScoreData swaps in an array of the same length and pushes each entry into
 * fragments already created, so existing pages redraw without being rebuilt.
 */
package com.veldevan.aftermarket.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.veldevan.aftermarket.models.DrivingSummary;

public class ScoreFragmentAdapter extends FragmentPagerAdapter {

    private DrivingSummary.Span[] mSpans;
    private DrivingSummary[] mScoreData;
    private ScoreFragment[] mFragments;

    public ScoreFragmentAdapter(FragmentManager fm, DrivingSummary.Span[] spans, DrivingSummary[] scores) {
        super(fm);
        mSpans = spans;
        mScoreData = scores;
        // The fragment cache is sized from the score array. The span array must be at least as
        // long, because getItem indexes it with the same position.
        mFragments = new ScoreFragment[getCount()];
    }

    @Override
    public Fragment getItem(int position) {
        // Creates a fragment at most once per position and returns the cached one afterwards.
        if (mFragments[position] == null) {
            mFragments[position] = ScoreFragment.newInstance(mScoreData[position], mSpans[position]);
        }

        return mFragments[position];
    }

    @Override
    public int getCount() {
        return mScoreData.length;
    }

    public void setScoreData(DrivingSummary[] scoreData) {
        // An array of a different length is ignored, which keeps the data and the cache the same
        // size.
        if (scoreData.length == mScoreData.length) {
            mScoreData = scoreData;
            updateFragments();
        }
    }

    public DrivingSummary getScoreData(int index) {
        // An index past the end returns null, while a negative index throws.
        if (index >= mScoreData.length)
            return null;
        return mScoreData[index];
    }

    private void updateFragments() {
        for (int i = 0; i < mFragments.length; i++) {
            // Skips positions not yet created and null scores, so this loop never hands a fragment
            // a null summary.
            if (mFragments[i] != null && mScoreData[i] != null) {
                mFragments[i].setScore(mScoreData[i]);
                mFragments[i].refresh();
            }
        }
    }
}
