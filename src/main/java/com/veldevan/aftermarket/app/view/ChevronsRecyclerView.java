/*
 * Shows a horizontal RecyclerView filling the frame, with two image buttons laid over its start
 * and end edges. The constructor builds the list and its horizontal LinearLayoutManager, then adds
 * one chevron for each direction. Each chevron's click listener reads the visible range from that
 * shared layout manager and smooth-scrolls the list one item past it. Callers reach the inner list
 * through getRecyclerView, for example to set its adapter.
 */
package com.veldevan.aftermarket.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal list with a chevron at each end that scrolls it by one item.
 */
public class ChevronsRecyclerView extends FrameLayout {

    private final RecyclerView mRecyclerView;
    private final LinearLayoutManager mLayoutManager;

    public ChevronsRecyclerView(Context context) {
        this(context, null);
    }

    public ChevronsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The list is added before the chevrons, so the FrameLayout draws the chevrons on top of
        // it.
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addChevron(android.R.drawable.ic_media_previous, Gravity.START | Gravity.CENTER_VERTICAL, -1);
        addChevron(android.R.drawable.ic_media_next, Gravity.END | Gravity.CENTER_VERTICAL, 1);
    }

    /**
     * direction is -1 for the start chevron and 1 for the end one. It picks which visible edge is
     * read and which way the target position moves.
     */
    private void addChevron(int drawable, int gravity, final int direction) {
        ImageView chevron = new ImageView(getContext());
        chevron.setImageResource(drawable);
        chevron.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: with items 3 to 6 visible, the start chevron scrolls to 2 and the end
                // chevron to 7. With no visible item the layout manager gives NO_POSITION (-1),
                // and Math.max turns the target into 0.
                int first = direction < 0 ? mLayoutManager.findFirstVisibleItemPosition()
                        : mLayoutManager.findLastVisibleItemPosition();
                mRecyclerView.smoothScrollToPosition(Math.max(0, first + direction));
            }
        });
        addView(chevron, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }
}
