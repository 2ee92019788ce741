/*
 * Turns each Event into a reused TeenSafetyListItem row, giving every row the date pattern read
 * once from resources at construction.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.Event;

import java.util.List;

public class TeenSafetyListAdapter extends ArrayAdapter<Event> {
    private TeenSafetyListItem mView = null;
    private List<Event> mItems;
    private Context mContext;
    private String mDateFormat;

    public TeenSafetyListAdapter(Context context, int resource, List<Event> items) {
        super(context, resource, items);
        mItems = items;
        mContext = context;
        mDateFormat = context.getString(R.string.teen_safety_date_format);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built only when there is no recycled view; a recycled view is cast to
        // TeenSafetyListItem and re-bound to the event at position.
        if (convertView == null) {
            mView = new TeenSafetyListItem(mContext);
        } else {
            mView = (TeenSafetyListItem)convertView;
        }

        mView.init(mItems.get(position), mDateFormat);

        return mView;
    }

    @Override
    public int getCount() {
        // Counts the list passed to the constructor.
        return mItems.size();
    }
}
