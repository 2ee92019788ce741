package com.veldevan.aftermarket.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as the pager; a horizontal swipe or setCurrentScreen moves to
 * a neighbouring page, and the listener hears of every switch.
 */
public class HorizontalPager extends ViewGroup {

    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private final Scroller mScroller;
    private final int mTouchSlop;
    private OnScreenSwitchListener mOnScreenSwitchListener;
    private int mCurrentScreen = 0;
    private float mDownX;
    private boolean mDragging;

    public HorizontalPager(Context context) {
        this(context, null);
    }

    public HorizontalPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        mOnScreenSwitchListener = listener;
    }

    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    public void setCurrentScreen(int screen, boolean animate) {
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        int dx = mCurrentScreen * getWidth() - getScrollX();
        if (animate) {
            mScroller.startScroll(getScrollX(), 0, dx, 0, 300);
            invalidate();
        } else {
            scrollTo(mCurrentScreen * getWidth(), 0);
            screenSwitched();
        }
    }

    private void screenSwitched() {
        if (mOnScreenSwitchListener != null) {
            mOnScreenSwitchListener.onScreenSwitched(mCurrentScreen);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
            if (mScroller.isFinished()) {
                screenSwitched();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        if (mScroller.isFinished()) {
            scrollTo(mCurrentScreen * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragging = Math.abs(event.getX() - mDownX) > mTouchSlop;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dx = event.getX() - mDownX;
                if (Math.abs(dx) > getWidth() / 4f) {
                    setCurrentScreen(mCurrentScreen + (dx < 0 ? 1 : -1), true);
                } else {
                    setCurrentScreen(mCurrentScreen, true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo((int) (mCurrentScreen * getWidth() - (event.getX() - mDownX)), 0);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
