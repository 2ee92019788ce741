/*
 * Builds one row of the upcoming services list from a service job and wires its complete, cancel
 * and reschedule buttons. The constructor inflates the layout. init then fills the views and
 * attaches the button listeners, all of which read the stored job. Each action either starts a
 * background API request, whose reply is posted back to the view's thread, or calls into the
 * hosting context cast to MainActivity. Configuration can hide the price row and the complete
 * button, whatever the booking flag says.
 */
package com.veldevan.aftermarket.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.portalapiclient.models.Item;
import com.veldevan.portalapiclient.models.ServiceJob;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

public class BookedServiceListItem extends RelativeLayout {

    /**
     * Job shown by this row. It is set in init, and every button action reads its id.
     */
    private ServiceJob mItem;
    /**
     * Kept as passed in so the actions can cast it to MainActivity. A host of another type makes
     * those casts fail.
     */
    private Context mContext;

    private ProgressBar mProgressBar;
    private TextView mCostText;
    private TextView mDateText;

    private DateTimeFormatter mDateFormatter;

    public BookedServiceListItem(Context context) {
        super(context);
        mContext = context;
        inflate(context, R.layout.booked_service_list_item, this);
        mDateFormatter = DateTimeFormat.forPattern("dd MMM yyyy");
    }

    public void init(ServiceJob item, boolean canBook) {

        mItem = item;
        mProgressBar = (ProgressBar) this.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        if (item.getVehicle() != null) {
            TextView vehicleText = (TextView) findViewById(R.id.value_vehicle);
            vehicleText.setText(item.getVehicle().getFriendlyName());
        }

        if (item.getWorkshop() != null) {
            TextView serviceText = (TextView) findViewById(R.id.value_workshop);
            serviceText.setText(item.getWorkshop().getName());
        }

        TextView typeText = (TextView) findViewById(R.id.value_type);
        typeText.setText(item.getTypeText());

        DateTime date = new DateTime(item.getBookedDate());

        mDateText = (TextView) findViewById(R.id.value_date);
        mDateText.setText(date.toString(mDateFormatter));

        mCostText = (TextView) findViewById(R.id.value_cost);

        float price = item.getPrice();
        // Formats the price with two decimals in the device locale, followed by the currency. For
        // example, price 89 with currency USD gives "89.00 USD".
        String cost = String.format(Locale.getDefault(), "%.2f", price) + " " + item.getCurrency();
        mCostText.setText(cost);

        // Joins item names with a comma and a space, for example "Oil, Filter, Wipers". With no
        // items, the details label and value are hidden together.
        if (item.getItems() != null && item.getItems().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, l = item.getItems().size(); i < l; i++) {
                sb.append(((Item) item.getItems().get(i)).getName());
                // Skips the separator after the last name.
                if (i != item.getItems().size() - 1) {
                    sb.append(", ");
                }
            }

            TextView detailsText = (TextView) findViewById(R.id.value_details);
            detailsText.setText(sb.toString());

            this.findViewById(R.id.label_details).setVisibility(VISIBLE);
            this.findViewById(R.id.value_details).setVisibility(VISIBLE);

        } else {
            this.findViewById(R.id.label_details).setVisibility(GONE);
            this.findViewById(R.id.value_details).setVisibility(GONE);
        }

        View completeButton = this.findViewById(R.id.button_complete);
        completeButton.setOnClickListener(completeListener);
        // canBook sets the visibility of all three action buttons. The configuration checks below
        // can then hide the complete button or the cost row regardless of canBook.
        completeButton.setVisibility(canBook ? VISIBLE : GONE);

        View cancelButton = this.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(cancelListener);
        cancelButton.setVisibility(canBook ? VISIBLE : GONE);

        View resheduleButton = this.findViewById(R.id.button_reschedule);
        resheduleButton.setOnClickListener(resheduleListener);
        resheduleButton.setVisibility(canBook ? VISIBLE : GONE);

        if(ConfigurationHelper.getInstance(mContext).upcomingServicesHideCompleteButton()) {
            completeButton.setVisibility(GONE);
        }
        if(ConfigurationHelper.getInstance(mContext).upcomingServicesHidePrice()) {
            TableRow costRow = (TableRow)this.findViewById(R.id.costTableRow);
            costRow.setVisibility(GONE);
        }
    }

    private OnClickListener completeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Completion is sent immediately with no confirmation; cancellation goes through a
            // dialog first.
            new FinishServiceTask().execute(mItem.getId());
        }
    };

    private OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showCancelPopup();
        }
    };

    private OnClickListener resheduleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ((MainActivity) mContext).openBookServiceActivity(mItem);
        }
    };

    /**
     * Cancellation proceeds only from the positive button. The negative button's empty handler
     * simply lets the dialog close.
     */
    private void showCancelPopup() {
        AlertDialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setMessage(R.string.popup_cancel_booking)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new CancelServiceTask().execute(mItem.getId());
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        dialog = builder.create();
        dialog.show();
    }

    /**
     * Marks the job finished on the server, then opens the actuals screen for it. The reply
     * arrives through responseReceived and is posted to the view's message queue, so views are
     * updated on the UI thread.
     */
    private class FinishServiceTask extends AsyncTask<Integer, Void, Void> implements ResponseListener {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            PortalApi api = new PortalApi();
            api.finishService(params[0], this);
            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            post(
                    new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            // NO_DATA is treated as success, so an empty reply still moves on to
                            // the actuals screen.
                            if (!response.isSuccess() && response.error != ServiceError.NO_DATA) {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.unknown_service_error), Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    // open actuals input screen
                                    ((MainActivity) mContext).openActualsActivity(mItem);
                                } catch (Exception e) {
                                    // Logs exceptions from the host call, such as a failed cast
                                    // when the host is not MainActivity, so they do not crash the
                                    // list.
                                    Timber.e(e.getMessage());
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Follows the same flow as FinishServiceTask but cancels the booking. On success or NO_DATA it
     * asks the host to refresh the upcoming services fragment.
     */
    private class CancelServiceTask extends AsyncTask<Integer, Void, Void> implements ResponseListener {

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            PortalApi api = new PortalApi();
            api.cancelServiceBooking(params[0], this);
            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            post(
                    new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                            // An empty NO_DATA reply counts as a successful cancellation, so the
                            // list is still refreshed.
                            if (!response.isSuccess() && response.error != ServiceError.NO_DATA) {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.unknown_service_error), Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    ((MainActivity) mContext).refreshUpcomingServicesFragment();
                                } catch (Exception e) {
                                    Timber.e(e.getMessage());
                                }
                            }
                        }
                    }
            );
        }
    }
}
