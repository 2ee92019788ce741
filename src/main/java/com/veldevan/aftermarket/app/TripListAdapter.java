/*
 * Turns each Trip into a trip_list_item row. getView inflates a row only when no recycled view is
 * given, then hands the trip, context and row to TripListItem with a flag telling whether the row
 * was reused. The adapter keeps the list it was given, so getCount and getItems follow changes
 * made to that list.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.Trip;

import java.util.List;

public class TripListAdapter extends ArrayAdapter<Trip> {
    /**
     * Holds only the most recently built row item.
     */
    private TripListItem mTripItem = null;
    private List<Trip> mItems;
    private Context mContext;

    public TripListAdapter(Context context, int textViewResourceId, List <Trip> tripsList) {
        super(context, textViewResourceId, tripsList);
        mItems = tripsList;
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View v = convertView;

        if (v == null) {
           LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           v = li.inflate(R.layout.trip_list_item, parent, false);
           // false marks a newly inflated row.
           mTripItem = new TripListItem(mItems.get(position), mContext, v, false);
        } else {
           // true tells TripListItem the row is recycled and already holds an earlier trip's
           // views.
           mTripItem = new TripListItem(mItems.get(position), mContext, v, true);
        }
        return v;
    }

    @Override
    public int getCount(){
        // Counts the same list the base ArrayAdapter wraps.
        return mItems.size();
    }

    public List<Trip> getItems() {
        return mItems;
    }
}
