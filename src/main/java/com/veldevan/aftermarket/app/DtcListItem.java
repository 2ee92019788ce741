/*
 * Row view for one Dtc. The constructor inflates dtc_list_item into this layout, and init fills
 * its text views. init runs on every bind, including on recycled rows, so every field it sets is
 * reset from the given Dtc.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.Dtc;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A list item (view) for a DTC
 *
 * @see Dtc
 */
public class DtcListItem extends RelativeLayout {
    public DtcListItem(Context context) {
        super(context);

        inflate(context, R.layout.dtc_list_item, this);
    }

    public void init(final Dtc dtc) {
        final TextView description = (TextView) findViewById(R.id.dtc_description);
        // An empty description shows the not_available string; Description must be non-null here.
        if (dtc.Description.length() == 0) {
            description.setText(getResources().getString(R.string.not_available));
        } else {
            description.setText(dtc.Description);
        }

        final TextView code = (TextView) findViewById(R.id.dtc_code);
        code.setText(dtc.ErrorCode);

        // Date and time both come from this one value; when it is null, both views get null text.
        DateTime localDateTime = dtc.getLocalDatetime();

        final TextView date = (TextView) findViewById(R.id.dtc_date);
        // Two-digit day, abbreviated month name and four-digit year; the time below uses a 24-hour
        // hour and minutes.
        final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd MMM yyyy");
        date.setText(localDateTime == null ? null : localDateTime.toString(dateFormatter));

        final TextView time = (TextView) findViewById(R.id.dtc_time);
        final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
        time.setText(localDateTime == null ? null : localDateTime.toString(timeFormatter));

        final TextView category = (TextView) findViewById(R.id.dtc_category);
        final TextView categoryIcon = (TextView) findViewById(R.id.icon_category);
        // Each of the four categories sets both a label and an icon string; any other value leaves
        // both views as they were.
        switch (dtc.getCategory()) {
            case POWERTRAIN:
                category.setText(R.string.engine);
                categoryIcon.setText(R.string.icon_dtc_powertrain);
                break;
            case BODY:
                category.setText(R.string.peripherical);
                categoryIcon.setText(R.string.icon_dtc_body);
                break;
            case NETWORK:
                category.setText(R.string.wiring);
                categoryIcon.setText(R.string.icon_dtc_network);
                break;
            case CHASSIS:
                category.setText(R.string.chassis);
                categoryIcon.setText(R.string.icon_dtc_chasis);
                break;
        }
    }
}
