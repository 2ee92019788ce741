/*
 * Records what actually happened on a service job: date, odometer, cost, a rating and an
 * attachment. The screen receives a job parcel in the "job" extra, and on every start it reloads
 * that job by id with ResponseMode.FORCE_REFRESH through GetServiceJobTask. Only a successful load
 * fills the views and wires the save, attachment and date listeners. Saving sends the actuals and
 * the rating as two independent background requests and closes the screen without waiting for
 * either. mJob is the shared state: the loader replaces it, the date picker edits its actual date,
 * and the save path reads from it.
 */
package com.veldevan.aftermarket.app;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.ServiceJobActuals;
import com.veldevan.aftermarket.models.ServiceRating;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.DateHelper;
import com.veldevan.portalapiclient.models.ServiceJob;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ServiceActualsActivity extends CustomTransitionActionBarActivity {

	private ServiceJob mJob;
    private Button mDateButton;
    private TextView mOdometerText;
    private TextView mCostText;
    private Button mAttachmentButton;
	private DatePickerDialog mServiceDatePickerDialog;
	/**
	 * Day, abbreviated month and four-digit year, used both for the loaded date and for a newly
	 * picked one.
	 */
	private DateTimeFormatter mDateFormatter = DateTimeFormat.forPattern("dd MMM yyyy");
	/**
	 * Non-null while a load is in flight, so a repeated onStart does not start a second load.
	 */
	private GetServiceJobTask mAsyncTask = null;
	private ProgressBar mProgressBar;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_update_actuals);
        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		mProgressBar = (ProgressBar) findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
		mJob = getIntent().getParcelableExtra("job");

        // Disabled before any load; populateValues later looks up the same view, so the disabled
        // state carries over.
        if (ConfigurationHelper.getInstance(this).serviceHistoryDisableDateChange()) {
            mDateButton = (Button) findViewById(R.id.value_date);
            mDateButton.setEnabled(false);
        }
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Without a job parcel there is no id to load, so the screen shows the connection error
		// and closes.
		if (mJob != null) {
			loadServiceJob(mJob.getId());
		} else {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
			finish();
		}

		if (ConfigurationHelper.getInstance(this).isFlurryEnabled())
		{
			FlurryAgent.onPageView();
			// The timed event starts here and ends in onStop, so its duration covers the visible
			// period.
			FlurryAgent.logEvent("Service Job Details Screen", true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (ConfigurationHelper.getInstance(this).isFlurryEnabled())
		{
			FlurryAgent.endTimedEvent("Service Job Details Screen");
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
		// The slide-out animation is applied after the default back handling has finished the
		// activity.
		this.slideOutTransition();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			closeActivityWithAnimation();
			return true;
		}
		return false;
	}

	private void loadServiceJob(int id) {
		if (mAsyncTask == null) {
			mAsyncTask = new GetServiceJobTask();
			mAsyncTask.execute(id);
		}
	}

	public class GetServiceJobTask extends AsyncTask<Integer, Void, Void> implements ResponseListener {

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			PortalApi portalApi = new PortalApi();
			portalApi.getServiceJob(params[0], ResponseMode.FORCE_REFRESH, this);
			return null;
		}

		@Override
		public void responseReceived(final ServiceResponse response) {

			// Results are handled on the UI thread, and clearing mAsyncTask at the end allows the
			// next onStart to reload.
			ServiceActualsActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (response.isSuccess()) {
						mJob = (ServiceJob) response.result;
						populateValues(mJob);
					} else {
						// On failure mJob keeps the parcel's data, but no views are filled and no
						// listeners are wired, so save and attachment do nothing.
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.server_connection_error),
								Toast.LENGTH_SHORT).show();
					}

					mAsyncTask = null;
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	private void populateValues(ServiceJob job) {
		if (job.getWorkshop() != null) {
			TextView workshop = (TextView) findViewById(R.id.value_workshop);
			workshop.setText(job.getWorkshop().getName());
		}

		TextView type = (TextView) findViewById(R.id.value_type);
		type.setText(job.getTypeText());

		// The booked date is shown when no actual date is recorded yet.
		Date actual = job.getActualDate() == null ? job.getBookedDate() : job.getActualDate();
		DateTime date = new DateTime(actual);
		mDateButton = (Button) findViewById(R.id.value_date);
		mDateButton.setText(date.toString(mDateFormatter));

        mCostText = (TextView) findViewById(R.id.value_cost);
		String cost = String.valueOf(job.getPrice());
		mCostText.setText(cost);

		mOdometerText = (TextView) findViewById(R.id.value_odometer);
		// A missing odometer reading leaves the field empty instead of showing "null".
		mOdometerText.setText(job.getActualOdometer() == null ? null : String.valueOf(job.getActualOdometer()));

		// Whether the reading can be edited comes from configuration.
		mOdometerText.setEnabled(ConfigurationHelper.getInstance(this).serviceHistoryEditableOdometer());

		RatingBar rating = (RatingBar) findViewById(R.id.rating_bar);

		if (job.getRating() != null) {
			rating.setRating(job.getRating().getRating());
		}

		mAttachmentButton = (Button) findViewById(R.id.button_attachment);
		if (job.isAttachmentExists()) {
			mAttachmentButton.setText(getString(R.string.button_attachment));
		} else {
			mAttachmentButton.setText(getString(R.string.button_add_attachment));
		}

		// Listeners and the date picker are wired only after a successful load, since they read
		// mJob and the views filled above.
		setupListeners();
		setupDatePicker();
	}

	private void setupListeners() {
		mAttachmentButton = (Button)findViewById(R.id.button_attachment);
		mAttachmentButton.setOnClickListener(attachmentListener);

		Button save = (Button) findViewById(R.id.button_save);
		save.setOnClickListener(saveListener);
	}

	private View.OnClickListener attachmentListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			openAttachmentActivity();
		}
	};

	private void openAttachmentActivity() {
		Intent intent = new Intent(ServiceActualsActivity.this, AttachmentActivity.class);
		intent.putExtra("id", mJob.getId());
		intent.putExtra("attachment_exists", mJob.isAttachmentExists());
		startActivityWithAnimation(intent);
	}

	private void setupDatePicker() {
		// The picker opens on the recorded actual date, or on today when there is none, not on the
		// booked date the button may show.
		DateTime dateTime = null;

		if (mJob.getActualDate() != null) {
			dateTime = new DateTime(mJob.getActualDate());
		} else {
			dateTime = DateTime.now();
		}

		// DatePicker months are zero-based, Joda-Time months start at 1
		mServiceDatePickerDialog = new DatePickerDialog(
				this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						// Example: choosing 5 March gives month 2 from the picker, stored as month
						// 3 at local midnight; the button text updates at once, but nothing is
						// sent until save.
						mJob.setActualDate(new DateTime(year, month + 1, day, 0, 0).toDate());
						mDateButton.setText(new DateTime(mJob.getActualDate()).toString(mDateFormatter));
					}
				},
				dateTime.getYear(),
				dateTime.getMonthOfYear() - 1,
				dateTime.getDayOfMonth()
		);

		mDateButton.setOnClickListener(dateListener);
	}

	private View.OnClickListener dateListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			mServiceDatePickerDialog.show();
		}
	};

	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			// The two update requests run independently and the screen closes right away, so a
			// failure toast from the actuals update may appear after the screen is gone.
			updateServiceActuals();
			updateRating();
			closeActivityWithAnimation();
		}
	};

	private void updateServiceActuals() {
		ServiceJobActuals actuals = new ServiceJobActuals();
		actuals.Id = mJob.getId();
		// If no actual date was set or picked, the booked date shown is sent; with neither, Joda
		// treats the null date as the current time.
		actuals.ActualDate = DateHelper.dateTimeToUtcString(new DateTime(mJob.getActualDate() == null ? mJob.getBookedDate() : mJob.getActualDate()));

		// The odometer is parsed as a float and truncated, so "12345.7" becomes 12345. Text that
		// is not a number leaves ActualOdometer unset.
		if (mOdometerText.getText().length() > 0) {
			TextView odometer = (TextView) findViewById(R.id.value_odometer);
			try {
				actuals.ActualOdometer = Float.valueOf(Float.parseFloat(odometer.getText().toString())).intValue();
			} catch (NumberFormatException e) {
				// Not a number: ActualOdometer stays unset.
			}
		}

		if (mCostText.getText().length() > 0) {
			TextView cost = (TextView) findViewById(R.id.value_cost);
			try {
				// A comma decimal separator is accepted, so "12,50" becomes 12.5.
				actuals.Price = Float.parseFloat(cost.getText().toString().replace(',', '.'));
			} catch (NumberFormatException e) {
				// Not a number, e.g. "null" shown for a job without a price: Price stays unset.
			}
		}

		new UpdateActualsTask().execute(actuals);
	}

	private class UpdateActualsTask extends AsyncTask<ServiceJobActuals, Void, Void> implements ResponseListener {

		@Override protected Void doInBackground(ServiceJobActuals... params) {
			PortalApi portalApi = new PortalApi();
			portalApi.updateActuals(params[0], this);
			return null;
		}

		@Override public void responseReceived(final ServiceResponse response) {
			runOnUiThread(new Runnable() {
				@Override public void run() {
					// NO_DATA is not treated as a failure; only other errors show the toast.
					if (!response.isSuccess() && response.error != ServiceError.NO_DATA) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.toast_update_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	private void updateRating() {
		RatingBar rating = (RatingBar) findViewById(R.id.rating_bar);

		ServiceRating serviceRating = new ServiceRating();
		// The cast drops any half star, so a rating of 3.5 is sent as 3.
		serviceRating.setRating((byte)rating.getRating());

		DateTime ratingDate = DateTime.now();
		// Local time with its numeric zone offset, such as "+0200".
		serviceRating.RatingDate = ratingDate.toString("yyyy-MM-dd'T'HH:mm:ssZ");

		// The rating is sent on every save, whether or not it changed.
		new UpdateRatingTask(mJob.getId()).execute(serviceRating);
	}

	private class UpdateRatingTask extends AsyncTask<ServiceRating, Void, Void> {

		private int serviceJobId;

		public UpdateRatingTask(int serviceJobId)
		{
			this.serviceJobId = serviceJobId;
		}

		@Override protected Void doInBackground(ServiceRating... params) {
			PortalApi portalApi = new PortalApi();
			// No listener is passed, so the outcome of the rating update is never reported to the
			// user.
			portalApi.updateRating(params[0], this.serviceJobId, null);
			return null;
		}
	}
}
