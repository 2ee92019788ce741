/*
 * Keeps mItems as the flat list of rows the RecyclerView shows, with each expanded parent's
 * children placed right after it. mExpanded holds the parents that are open. The constructor
 * builds both lists, and the RecyclerView callbacks read mItems for count, type and binding.
 * onParentClicked is reached from a ParentViewHolder tap; it splices the children in or out and
 * sends the matching notifications.
 */
package com.veldevan.aftermarket.app.view.expandable_recycler_view;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter of parent rows (view type 0) whose children (view type 1) are shown
 * below them while the parent is expanded.
 */
public abstract class ExpandableRecyclerAdapter<PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ParentViewHolder.ParentClickListener {

    public static final int TYPE_PARENT = 0;
    public static final int TYPE_CHILD = 1;

    /** Visible rows: a ParentListItem, or a child item. */
    private final List<Object> mItems = new ArrayList<>();
    private final List<ParentListItem> mExpanded = new ArrayList<>();

    /**
     * Example: parents A (two children, initially expanded) and B give mItems [A, a1, a2, B].
     */
    public ExpandableRecyclerAdapter(List<ParentListItem> parentItemList) {
        for (ParentListItem parent : parentItemList) {
            mItems.add(parent);
            if (parent.isInitiallyExpanded()) {
                mExpanded.add(parent);
                mItems.addAll(parent.getChildItemList());
            }
        }
    }

    public abstract PVH onCreateParentViewHolder(ViewGroup parentViewGroup);

    public abstract CVH onCreateChildViewHolder(ViewGroup childViewGroup);

    public abstract void onBindParentViewHolder(PVH parentViewHolder, int position, ParentListItem parentListItem);

    public abstract void onBindChildViewHolder(CVH childViewHolder, int position, Object childListItem);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_PARENT) {
            PVH holder = onCreateParentViewHolder(viewGroup);
            // Only parent holders get the listener, so only taps on parent rows toggle anything.
            holder.mParentClickListener = this;
            return holder;
        }
        return onCreateChildViewHolder(viewGroup);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (item instanceof ParentListItem) {
            PVH parentViewHolder = (PVH) holder;
            // The flag is set before the subclass binds, so onBindParentViewHolder can read
            // isExpanded.
            parentViewHolder.setExpanded(mExpanded.contains(item));
            onBindParentViewHolder(parentViewHolder, position, (ParentListItem) item);
        } else {
            onBindChildViewHolder((CVH) holder, position, item);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the object itself, so a child item that also implements
        // ParentListItem is treated as a parent row.
        return mItems.get(position) instanceof ParentListItem ? TYPE_PARENT : TYPE_CHILD;
    }

    @Override
    public void onParentClicked(int position) {
        ParentListItem parent = (ParentListItem) mItems.get(position);
        List<?> children = parent.getChildItemList();
        // Collapsing removes as many rows as getChildItemList returns now. With [A, a1, a2, B], a
        // tap on A at 0 clears positions 1 and 2, so a parent's child list must keep its size
        // while the parent is expanded.
        if (mExpanded.remove(parent)) {
            mItems.subList(position + 1, position + 1 + children.size()).clear();
            notifyItemRangeRemoved(position + 1, children.size());
        } else {
            mExpanded.add(parent);
            mItems.addAll(position + 1, children);
            notifyItemRangeInserted(position + 1, children.size());
        }
        // Rebinds the parent row so its holder gets the new expanded flag.
        notifyItemChanged(position);
    }
}
