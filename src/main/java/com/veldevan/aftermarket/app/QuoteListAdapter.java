/*
 * Provides QuoteListItem rows for a list of WorkshopQuote, reusing the recycled view when one is
 * given and re-initialising it with the quote at that position. getData returns the same list the
 * adapter reads. Callers that change that list must call notifyDataSetChanged.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veldevan.aftermarket.models.WorkshopQuote;

import java.util.List;

public class QuoteListAdapter extends ArrayAdapter<WorkshopQuote> {
    private List<WorkshopQuote> mItems;
    private QuoteListItem mView = null;
    private Context mContext;

    public QuoteListAdapter(Context context, int resourceId, List<WorkshopQuote> items) {
        super(context, resourceId, items);
        this.mItems = items;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // ToDo: do we need that? Use ViewHolder pattern?
            mView = new QuoteListItem(mContext);
        } else {
            // The cast relies on every recycled view passed back to this adapter being a
            // QuoteListItem that it created.
            mView = (QuoteListItem) convertView;
        }

        mView.init(mItems.get(position));

        return mView;
    }

    @Override
    public int getCount() {
        // The count is read from the held list, so it changes as soon as getData's list is changed
        // in place.
        return mItems.size();
    }

    public List<WorkshopQuote> getData() {
        return mItems;
    }
}
