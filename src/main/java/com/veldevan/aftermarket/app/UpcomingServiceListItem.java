/*
 * Shows one upcoming service job as a list row: the vehicle's friendly name, the job type text,
 * and either the job's item names (one per line) or, when there are no items, the job's own name.
 * `init` must be called after construction, because both click listeners read `mItem` and the
 * dismiss task uses `mProgressBar`. For pending jobs the quote and dismiss buttons are shown. The
 * quote button hands the job to `MainActivity`. The dismiss button asks for confirmation, then
 * cancels the job through `PortalApi` on a background task. When the reply arrives, the row hides
 * its spinner and either refreshes the upcoming-services fragment or shows an error toast.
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
import com.veldevan.aftermarket.utils.FontView;
import com.veldevan.portalapiclient.models.ServiceJob;

import timber.log.Timber;

public class UpcomingServiceListItem extends RelativeLayout {
    /**
     * Both click handlers cast this to `MainActivity`, so the row only works when it is inflated
     * in that activity.
     */
    private Context mContext;
    private ServiceJob mItem;
    private ProgressBar mProgressBar;

    public UpcomingServiceListItem(Context context) {
        super(context);

        mContext = context;

        inflate(context, R.layout.upcoming_service_list_item, this);
    }

    /**
     * Initialise the view.
     *
     * @param item The ServiceJob item to display
     */
    public void init(ServiceJob item, boolean isPending) {
        // Kept so that later clicks can read the job id, vehicle and type text.
        mItem = item;

        mProgressBar = findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        // With no vehicle the vehicle text is left as the layout sets it; it is not cleared.
        if (item.getVehicle() != null) {
            TextView valueVehicle = findViewById(R.id.value_vehicle);
            valueVehicle.setText(item.getVehicle().getFriendlyName());
        }

        TextView valueType = findViewById(R.id.value_type);
        valueType.setText(item.getTypeText());

        TextView valueDetails = findViewById(R.id.value_details);
        FontView iconDetails = findViewById(R.id.icon_details);
        TableRow nameRow = findViewById(R.id.name_row);
        // The items list wins over the name. With items named "Oil" and "Filter", the details text
        // becomes "Oil" and "Filter" on two lines, and the name row is hidden.
        if (item.getItems() != null && item.getItems().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, len = item.getItems().size(); i < len; i++) {
                sb.append(item.getItems().get(i).getName());
                // The separator goes only between names, so the last name is not followed by an
                // empty line.
                if (i != item.getItems().size() - 1) {
                    sb.append(System.getProperty("line.separator"));
                }
            }
            valueDetails.setText(sb.toString());

            iconDetails.setVisibility(View.VISIBLE);
            valueDetails.setVisibility(View.VISIBLE);
            nameRow.setVisibility(View.GONE);
        }
        else {
            iconDetails.setVisibility(View.GONE);
            valueDetails.setVisibility(View.GONE);

            // An empty name counts the same as a null one. With no items and no name, the details
            // icon, the details text and the name row are all hidden.
            if (item.getName() != null && item.getName().length() > 0) {
                TextView valueName = findViewById(R.id.name_value);
                valueName.setText(item.getName());

                nameRow.setVisibility(View.VISIBLE);
            }
            else {
                nameRow.setVisibility(View.GONE);
            }
        }



        View button = findViewById(R.id.button_quote);
        button.setOnClickListener(quotesListener);
        // The listeners are attached either way; the buttons are only hidden for jobs that are not
        // pending.
        button.setVisibility(isPending ? View.VISIBLE : View.GONE);

        button = findViewById(R.id.button_dismiss);
        button.setOnClickListener(dismissListener);
        button.setVisibility(isPending ? View.VISIBLE : View.GONE);
    }

    private OnClickListener quotesListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ((MainActivity) mContext).openQuoteActivity(mItem.getId(),
                    mItem.getVehicle() != null ? mItem.getVehicle().getFriendlyName() : null,
                    mItem.getTypeText());
        }
    };

    private OnClickListener dismissListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            showDismissPopup();
        }
    };

    private void showDismissPopup() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setMessage(R.string.popup_dismiss_service)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The job id is the task's only parameter and is read back as `params[0]`.
                        new DismissServiceTask().execute(mItem.getId());
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * `onPreExecute` shows the spinner. The task passes itself to the API as the listener, so the
     * result comes back through `responseReceived` and not through `onPostExecute`.
     */
    private class DismissServiceTask extends AsyncTask<Integer, Void, Void> implements ResponseListener {
        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            PortalApi portalApi = new PortalApi();
            // `null` is always returned; the outcome is handled only in `responseReceived`.
            portalApi.cancelUpcomingService(params[0], this);

            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            // Posted to this view's message queue so the spinner, the toast and the fragment
            // refresh run on the UI thread.
            UpcomingServiceListItem.this.post(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    // A `NO_DATA` error counts as success, so a cancel call that returns no body
                    // still refreshes the list.
                    if (response.isSuccess() || response.error == ServiceError.NO_DATA) {
                        // Any exception from the cast or the refresh is only logged, and no toast
                        // is shown.
                        try {
                            ((MainActivity) mContext).refreshUpcomingServicesFragment();
                        } catch (Exception e) {
                            Timber.e(e.getMessage());
                        }
                    } else {
                        Toast.makeText(mContext,
                                mContext.getResources().getString(R.string.unknown_service_error), Toast.LENGTH_LONG).show();
                    }
                }
            });
            

        }
    }
}
