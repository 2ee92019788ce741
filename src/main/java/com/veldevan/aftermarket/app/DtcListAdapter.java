/*
 * Binds a list of Dtc to rows, each a DtcListItem filled by init. The adapter keeps the list it
 * was given, and getCount and getItems read that same list.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veldevan.aftermarket.models.Dtc;

import java.util.List;

/**
 * An adapter for populating the DTCs view
 *
 * @see Dtc
 * @see DtcListItem
 */
public class DtcListAdapter extends ArrayAdapter<Dtc> {
    private Context mContext = null;
    private List<Dtc> mItems = null;

    /**
     * Holds the row returned last; it is only used inside getView.
     */
    private DtcListItem mView = null;

    public DtcListAdapter(Context context, int resourceId, List<Dtc> objects) {
        super(context, resourceId, objects);
        this.mItems = objects;
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are cast back and rebound, so init must set every field.
        if (convertView == null) {
            mView = new DtcListItem(this.mContext);
        } else {
            mView = (DtcListItem) convertView;
        }

        mView.init(this.mItems.get(position));

        return mView;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    public List<Dtc> getItems() {
        return mItems;
    }
}
