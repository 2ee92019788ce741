/*
 * Row view for one finished service job: the constructor inflates its layout into itself once,
 * then init fills the workshop, type, date, cost and odometer texts and wires the edit button. The
 * button opens the actuals screen for the bound job through MainActivity. The adapter may call
 * init again on a recycled instance, so mItem is rebound on every call.
 */
package com.veldevan.aftermarket.app;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.DistanceMeasure;
import com.veldevan.portalapiclient.models.ServiceJob;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ServiceHistoryListItem extends RelativeLayout
{
    private TextView mOdometerText;
    private TextView mDateText;
    private TextView mCostText;
    private Context mContext;
    private ServiceJob mItem;

    public ServiceHistoryListItem(Context context)
    {
        super(context);
        mContext = context;

        inflate(context, R.layout.service_history_list_item, this);
    }

    /**
     * showButton only sets the edit button's visibility; the click listener is attached either
     * way.
     */
    public void init(ServiceJob item, boolean showButton)
    {
        mItem = item;

        // Workshop
        if (item.getWorkshop() != null)
            ((TextView) findViewById(R.id.value_workshop)).setText(item.getWorkshop().getName());

        // Type
        ((TextView) findViewById(R.id.value_type)).setText(item.getTypeText());

        // Date
        mDateText = (TextView) findViewById(R.id.value_date);
        if (item.getActualDate() != null)
        {
            DateTime dateAndTime = new DateTime(item.getActualDate());
            // The pattern gives a two-digit day, short month name and four-digit year; the time of
            // day is dropped.
            mDateText.setText(dateAndTime.toString(DateTimeFormat.forPattern("dd MMM yyyy")));
        }
        else
        {
            mDateText.setText("");
        }

        // Cost
        mCostText = (TextView) findViewById(R.id.value_cost);

        float costAmount = item.getPrice();
        String currency = (item.getCurrency() == null ? " " : item.getCurrency());
        // Example: price 12.5 with no currency gives "12.50" followed by two spaces; the decimal
        // separator follows the device locale, so some locales show "12,50".
        String costStr = String.format(Locale.getDefault(),"%.2f", costAmount) + " " + currency;
        mCostText.setText(costStr);

        // Odometer
        mOdometerText = (TextView)findViewById(R.id.value_odometer);
        if (item.getVehicle() != null && item.getActualOdometer() != null)
        {
            DistanceMeasure measure = new DistanceMeasure(item.getVehicle().getOdometerUnit());
            String odometerString = item.getActualOdometer() + " " + measure.getAbbreviation();
            mOdometerText.setText(odometerString);
        }
        else
        {
            // No unit is appended in this fallback, so the text is a bare 0.
            mOdometerText.setText("0");
        }

        View editActualsButton = findViewById(R.id.button_edit);
        editActualsButton.setOnClickListener(editActualsListener);

        editActualsButton.setVisibility(showButton ? VISIBLE : GONE);
    }

    private OnClickListener editActualsListener = new OnClickListener()
    {
        // Requires the Context passed to the constructor to be a MainActivity; any other context
        // makes this cast throw ClassCastException.
        @Override
        public void onClick(View v)
        {
            ((MainActivity)mContext).openActualsActivity(mItem);
        }
    };
}
