package com.veldevan.aftermarket.app.view.expandable_recycler_view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder for child rows; adds nothing beyond RecyclerView.ViewHolder.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {

    /**
     * View holder for a child row of the expandable list.
     *
     * @param itemView The {@link View} being hosted in this ViewHolder
     */
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
