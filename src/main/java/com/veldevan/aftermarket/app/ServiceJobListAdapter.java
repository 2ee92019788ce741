/*
 * Turns each ServiceJob into a row view chosen by its status. New and Booked jobs always get
 * freshly built upcoming or booked rows, while Finished jobs get a history row that reuses the
 * recycled view when one is passed. The button visibility flags are read from the configuration
 * once, when the adapter is created.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.portalapiclient.models.ServiceJob;

import java.util.List;

public class ServiceJobListAdapter extends ArrayAdapter<ServiceJob>
{
    private List<ServiceJob> mItems;
    private Context mContext;
    private RelativeLayout mView = null;
    /**
     * These defaults are always overwritten in the constructor by the configuration values.
     */
    private boolean showUpcomingServiceButtons = true;
    private boolean showHistoryServiceButtons = true;

    public ServiceJobListAdapter(Context context, int resId, List<ServiceJob> items)
    {
        super(context, resId, items);

        mItems = items;
        mContext = context;

        ConfigurationHelper configuration = ConfigurationHelper.getInstance(context);
        showUpcomingServiceButtons = configuration.showUpcomingServiceButtons();
        showHistoryServiceButtons = configuration.showHistoryServiceButtons();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // mItems is the same list given to the ArrayAdapter super constructor, so getCount and
        // getView read the same contents.
        ServiceJob item = mItems.get(position);

        switch(item.getStatus())
        {
            case New:
                // Note: old views are not re-used for this status.
                mView = new UpcomingServiceListItem(mContext);
                ((UpcomingServiceListItem)mView).init(item, showUpcomingServiceButtons);
                break;
            case Booked:
                // Note: old views are not re-used for this status.
                mView = new BookedServiceListItem(mContext);
                ((BookedServiceListItem)mView).init(item, showHistoryServiceButtons);
                break;
            case Finished:
                // Only this branch recycles convertView, casting it to a history row and
                // re-running init to rebind it to the new job.
                if (convertView == null)
                    mView = new ServiceHistoryListItem(mContext);
                else
                    mView = (ServiceHistoryListItem) convertView;

                ((ServiceHistoryListItem)mView).init(item, showHistoryServiceButtons);
                break;
        }

        return mView;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }
}
