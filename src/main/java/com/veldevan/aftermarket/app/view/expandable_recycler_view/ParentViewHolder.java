/*
 * Makes the whole item view of a parent row clickable and forwards each tap, with the row's
 * current adapter position, to the listener that the adapter sets in onCreateViewHolder. The
 * adapter sets the expanded flag on each bind, for subclasses to read.
 */
package com.veldevan.aftermarket.app.view.expandable_recycler_view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for parent rows: a tap on the row expands or collapses its children.
 */
public class ParentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    interface ParentClickListener {
        void onParentClicked(int adapterPosition);
    }

    private boolean mExpanded;
    ParentClickListener mParentClickListener;

    public ParentViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public void onClick(View v) {
        // The tap is ignored when the holder has no listener or its row has no adapter position,
        // as while the row is being removed.
        if (mParentClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
            mParentClickListener.onParentClicked(getAdapterPosition());
        }
    }
}
