/*
 * Binds beacons to list rows, reusing row views through a ViewHolder kept in each view's tag. Each
 * row shows a name, a second text line, a pair or unpair button and an icon tinted by pairing
 * state and distance. Row taps and button taps are passed to the BeaconsClickListener. The number
 * of unpaired beacons is counted at construction and again in updateData, and it decides whether
 * unpaired rows show their minor id.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.veldevan.aftermarket.R;
import com.veldevan.ibeacons.model.ScpBeacon;

import java.util.List;

class BeaconsListAdapter extends ArrayAdapter<ScpBeacon> {

    /**
     * Threshold on beacon.range: a paired beacon in the area below this value is tinted green, and
     * one at or above it is tinted yellow.
     */
    private static final double DEVICE_RANGE_NEAR = 2.0;

    private final int mGreenColor;
    private final int mYellowColor;
    private final int mRedColor;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private BeaconsClickListener mClickListener;
    /**
     * Cached count that getView reads; only the constructor and updateData recompute it.
     */
    private int mUnpairedBeaconsCount;

    BeaconsListAdapter(Context context, List<ScpBeacon> devices, BeaconsClickListener clickListener) {
        super(context, 0, devices);
        mGreenColor = Color.rgb(0, 205, 25);
        mYellowColor = Color.rgb(255, 190, 0);
        mRedColor = Color.rgb(255, 80, 80);
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mClickListener = clickListener;
        // Runs after super so that getCount and getItem already see the given list.
        mUnpairedBeaconsCount = getUnpairedBeaconsCount();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated once per new row; recycled rows reuse the ViewHolder stored in the tag
            // below.
            convertView = mLayoutInflater.inflate(R.layout.beacon_list_item, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ScpBeacon beacon = getItem(position);
        if (beacon != null) {
            // Listeners are set again on every bind because a recycled row still holds the
            // listeners that captured its previous beacon.
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) {
                        mClickListener.onBeaconClicked(beacon);
                    }
                }
            });
            if (beacon.paired) {
                viewHolder.pairButton.setVisibility(View.VISIBLE);
                viewHolder.pairButton.setText(mContext.getString(R.string.button_unpair));
            } else {
                viewHolder.pairButton.setText(mContext.getString(R.string.button_pair));
            }
            viewHolder.pairButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mClickListener != null) {
                        mClickListener.onBeaconPairButtonClicked(beacon);
                    }
                }
            });

            viewHolder.nameTextView.setText(beacon.name);

            if (beacon.paired) {
                viewHolder.nameTextView.setTextColor(mContext.getResources().getColor(R.color.beacon_name_paired));
                viewHolder.addressTextView.setVisibility(View.VISIBLE);
                viewHolder.addressTextView.setText(beacon.lastAddress);
            } else {
                viewHolder.nameTextView.setTextColor(mContext.getResources().getColor(R.color.beacon_name_unpaired));
                // The minor id is shown only when two or more beacons are unpaired; with zero or
                // one unpaired beacon the second line is hidden.
                if (mUnpairedBeaconsCount >= 2) {
                    viewHolder.addressTextView.setText(mContext.getString(R.string.beacon_id_text, beacon.minorId));
                    viewHolder.addressTextView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.addressTextView.setVisibility(View.GONE);
                }
            }

            int iconId;
            // The car icon takes precedence over the tag icon, so a paired beacon that is the car
            // gets the car icon.
            if (beacon.isMyCar()){
                iconId = R.drawable.ic_car;
            } else if (beacon.paired) {
                iconId = R.drawable.ic_tag;
            } else {
                iconId = R.drawable.ic_circle;
            }

            // mutate() gives this row its own drawable state, so the color filter does not spread
            // to other rows that load the same resource.
            Drawable drawable = ContextCompat.getDrawable(getContext(), iconId).mutate();
            if (beacon.isMyCar() || beacon.paired) {
                int color = mRedColor;
                // A paired beacon in the area with range 1.5 turns green, and one with range 3.0
                // turns yellow. A paired beacon out of the area, or an unpaired car beacon, stays
                // red, and unpaired non-car icons get no tint.
                if (beacon.paired && beacon.isInArea) {
                    color = beacon.range < DEVICE_RANGE_NEAR ? mGreenColor : mYellowColor;
                }
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            viewHolder.iconImageView.setImageDrawable(drawable);
        }
        return convertView;
    }

    public void updateData(List<ScpBeacon> devices) {
        clear();
        addAll(devices);
        // The count is recomputed after addAll so that it matches the new items before the final
        // refresh redraws the rows.
        mUnpairedBeaconsCount = getUnpairedBeaconsCount();
        notifyDataSetChanged();
    }

    private int getUnpairedBeaconsCount() {
        int count = 0;
        // Null items are skipped, so they count as neither paired nor unpaired.
        for (int i = 0; i < getCount(); i++) {
            ScpBeacon beacon = getItem(i);
            if (beacon != null) {
                if (!beacon.paired) {
                    count++;
                }
            }
        }
        return count;
    }

    private class ViewHolder {
        View rootView;
        Button pairButton;
        TextView nameTextView;
        TextView addressTextView;
        ImageView iconImageView;

        ViewHolder(View view) {
            rootView = view;
            nameTextView = (TextView) view.findViewById(com.veldevan.surabraJac.R.id.tv_name);
            addressTextView = (TextView) view.findViewById(R.id.tv_address);
            pairButton = (Button) view.findViewById(R.id.btn_pair);
            iconImageView = (ImageView) view.findViewById(R.id.iv_icon);
        }
    }

}
