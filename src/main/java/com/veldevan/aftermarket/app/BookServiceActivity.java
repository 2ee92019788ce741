/*
 * Shows a workshop quote or scheduled service and lets the user pick a date, edit notes and submit
 * a booking. On creation the activity reads the launching intent's extras and starts a background
 * quote request. The reply arrives on the UI thread, fills the views and builds a calendar dialog
 * bounded by the quote's minimum booking date and its available day offsets. The calendar listener
 * stores the chosen day in mSelectedDate, and the submit button reads it when it builds the
 * booking request. The date and submit listeners are attached only once a quote with a minimum
 * booking date has arrived.
 */
package com.veldevan.aftermarket.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.BookServiceJob;
import com.veldevan.aftermarket.models.QuoteDetails;
import com.veldevan.aftermarket.models.WorkshopQuote;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.DateHelper;
import com.veldevan.portalapiclient.models.ServiceJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BookServiceActivity extends CustomTransitionActionBarActivity {
    private static final String TAG = "BookService";

	private QuoteDetailsTask mAsyncTask = null;
	
	private ProgressBar mProgressBar;
	private QuoteDetails mQuote;
	
	private Button mDateText;
	private RatingBar mRatingBar;
	
	/**
	 * Shared by the calendar listener and populateBooking so the date button's label always uses
	 * the same pattern: two-digit day, abbreviated month, four-digit year.
	 */
	private DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("dd MMM yyyy");
	/**
	 * Date sent with the booking. It is set to the first bookable day when a quote arrives and
	 * replaced whenever the user picks a day in the calendar.
	 */
	private DateTime mSelectedDate;

	/**
	 * Built in populateBooking and null until a quote with a minimum booking date arrives. The
	 * date button gets the listener that shows this dialog at that same point.
	 */
	private CaldroidFragment dialogCaldroidFragment;
    final CaldroidListener caldroidListener = new CaldroidListener() {

        @Override
        public void onSelectDate(Date date, View view) {
        	// Keeps the picked day, shows it on the date button and closes the dialog, so one tap
        	// completes the choice. The other callbacks need no handling here.
        	mSelectedDate = new DateTime(date);
    		mDateText.setText(mSelectedDate.toString(dateFormatter));
    		dialogCaldroidFragment.dismiss();
        }
        @Override
        public void onChangeMonth(int month, int year) {}
        @Override
        public void onLongClickDate(Date date, View view) {}
        @Override
        public void onCaldroidViewCreated() {}
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_service);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) this.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        mDateText = (Button)findViewById(R.id.text_date);
        mRatingBar = (RatingBar)findViewById(R.id.rating_bar);
		final TextView costText = (TextView) findViewById(R.id.text_cost);

		// readBundle reads values straight from these extras, so the activity expects to be
		// started with extras present.
		Bundle extras = getIntent().getExtras();
		readBundle(extras);
		// The cost view is hidden before any quote arrives. populateBooking still writes its text
		// later, but the view stays hidden.
		if(ConfigurationHelper.getInstance(this).upcomingServicesHidePrice()) {
			costText.setVisibility(View.GONE);
		}
	}

	@Override
	  public void onStart() {
	    super.onStart();
	    // Passing true starts a timed event that onStop ends by the same name, so the two event
	    // strings must stay identical.
	    if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
		    FlurryAgent.onPageView();
		    FlurryAgent.logEvent("Book Service Screen", true);
	    }
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
	    	FlurryAgent.endTimedEvent("Book Service Screen");
	    }
	  }

	  @Override
	  public void onDestroy() {
		  super.onDestroy();

		  if (mAsyncTask != null) {
			  mAsyncTask.cancel(true);
		  }
	  }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		slideOutTransition();
	}

    /**
     * Accepts two launch forms. One is a workshop quote plus an "id" extra, used as the service
     * job id. The other is a parcelled service job that carries both ids. The rating bar gets a
     * provisional value from whichever is present. If neither is present, no request is made and
     * the screen stays unfilled.
     */
    private void readBundle(Bundle bundle) {
    	int id = bundle.getInt("id");
    	WorkshopQuote workshopQuote = (WorkshopQuote)bundle.getSerializable("workshop_quote");
		if (workshopQuote != null) {
			mRatingBar.setRating(workshopQuote.Rating);
			new QuoteDetailsTask(workshopQuote.Id, id).execute();
		} else {
			// find current scheduled service
			ServiceJob sj = (ServiceJob)bundle.getParcelable("service_job");
			if (sj != null) {
				// A job without a rating shows zero stars.
				mRatingBar.setRating(sj.getRating() == null ? 0 : sj.getRating().getRating());
				new QuoteDetailsTask(sj.getWorkshop().getId(), sj.getId()).execute();
			}
		}
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
            finish();
			slideOutTransition();
	       	return true;
	    }

		return false;
	}
	
    /**
     * Runs on the UI thread from the quote reply. Workshop, cost, notes and rating are filled only
     * when the quote includes a service job. The calendar and the buttons are set up only when the
     * quote has a minimum booking date.
     */
    private void populateBooking(QuoteDetails quote) {
    	mQuote = quote;

    	// scheduled service
    	if (mQuote.ServiceJob != null) {
    		if (mQuote.ServiceJob.getWorkshop() != null) {
		        ((TextView)findViewById(R.id.text_workshop)).setText(mQuote.ServiceJob.getWorkshop().getName());
		        ((TextView)findViewById(R.id.text_workshop_address)).setText(mQuote.ServiceJob.getWorkshop().getFullAddress());
		        ((TextView)findViewById(R.id.text_workshop_phone)).setText(mQuote.ServiceJob.getWorkshop().getPhone());
    		}
    		
    		float price = mQuote.ServiceJob.getPrice();
    		String currency = mQuote.ServiceJob.getCurrency() != null ? mQuote.ServiceJob.getCurrency() : "";
            // Formats the price with two decimals in the device locale, followed by the currency.
            // For example, price 149.5 with currency EUR gives "149.50 EUR". A null currency
            // leaves a trailing space.
            String cost = String.format(Locale.getDefault(), "%.2f", price) + " " + currency;
    		((TextView)findViewById(R.id.text_cost)).setText(cost);

    		EditText editNotes = (EditText)findViewById(R.id.edit_notes);
    		editNotes.setText(mQuote.ServiceJob.getNotes());
    		// Moves the cursor to the end of the prefilled notes so typing appends to them.
    		editNotes.setSelection(editNotes.getText().length());

    		if (mQuote.ServiceJob.getRating() != null) {
    			mRatingBar.setRating(mQuote.ServiceJob.getRating().getRating());
    		}
    	}

    	// init dates
    	if (mQuote.MinimumBookingDate != null) {
    		// Default selection, used when the quote sends no available offsets.
    		mSelectedDate = mQuote.MinimumBookingDate;
			dialogCaldroidFragment = CaldroidFragment.newInstance(getResources().getString(R.string.date_dialog_title), mQuote.MinimumBookingDate.getMonthOfYear(), mQuote.MinimumBookingDate.getYear());

			dialogCaldroidFragment.setMinDate(mQuote.MinimumBookingDate.toDate());
			// Add Available Dates
            if(mQuote.AvailableDatesSinceMinimum != null && mQuote.AvailableDatesSinceMinimum.length > 0) {
            	DateTime firstAvailableDate = mQuote.MinimumBookingDate.plusDays(mQuote.AvailableDatesSinceMinimum[0]);
				DateTime lastAvailableDate = mQuote.MinimumBookingDate.plusDays(mQuote.AvailableDatesSinceMinimum[mQuote.AvailableDatesSinceMinimum.length - 1]);
				mSelectedDate = firstAvailableDate;
				mDateText.setText(mSelectedDate.toString(dateFormatter));

				dialogCaldroidFragment.setMaxDate(lastAvailableDate.toDate());
        		dialogCaldroidFragment.setDisableDates(getDisabledDateArray(mQuote.MinimumBookingDate, mQuote.AvailableDatesSinceMinimum));
            } else {
				// Without offsets, min and max are the same day, so the minimum date is the only
				// choice.
				dialogCaldroidFragment.setMinDate(mQuote.MinimumBookingDate.toDate());
				dialogCaldroidFragment.setMaxDate(mQuote.MinimumBookingDate.toDate());
            }
            dialogCaldroidFragment.setCaldroidListener(caldroidListener);
    		// set button onClick listener
    		mDateText.setOnClickListener(dateClickListener);
    		// button
    		findViewById(R.id.button_submit).setOnClickListener(submitClickListener);
    	}
    }
    
    /**
     * Returns the days between the start date and the last available offset that are not listed as
     * available. Arrays.binarySearch needs availableDates sorted ascending, and the array must be
     * non-empty. Example: offsets {0, 2, 5} check i = 0 to 4 and disable start+1, start+3 and
     * start+4. Day 5 falls outside the loop and stays selectable as the max date.
     */
    private ArrayList<Date> getDisabledDateArray(DateTime toCalendar, int[] availableDates) { 
        ArrayList<Date> disabledDateList = new ArrayList<Date>();
                
        int maxAvailableDate = availableDates[availableDates.length - 1]; // This should be the inclusive last day 
        for(int i = 0; i < maxAvailableDate; i++) { // Step one day at a time to disable any gaps 
            if(Arrays.binarySearch(availableDates, i) < 0) {
                disabledDateList.add(toCalendar.plusDays(i).toDate()); 
            }
        }                
        return disabledDateList;
    }
            
	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Shows the failure toast instead of building a request when no quote has been stored.
			if (mQuote == null) {
				Toast.makeText(BookServiceActivity.this, getResources().getString(R.string.toast_booking_failed), Toast.LENGTH_SHORT).show();
			} else {
				makeBooking();
			}
		}
	};
            
	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dialogCaldroidFragment.show(getSupportFragmentManager(), TAG);
		}
	};
		
	/**
	 * Takes the ids from the quote's service job and its workshop, so both must be present.
	 * DateHelper converts the selected date to a UTC string, and the notes are sent exactly as
	 * typed.
	 */
	private void makeBooking() {
		BookServiceJob bookServiceJob = new BookServiceJob();
		bookServiceJob.Id = mQuote.ServiceJob.getId();
		bookServiceJob.WorkshopId = mQuote.ServiceJob.getWorkshop().getId();
		if (mSelectedDate == null) {
			bookServiceJob.BookedDate = null;
		}
		else {
			bookServiceJob.BookedDate = DateHelper.dateTimeToUtcString(mSelectedDate);
		}
		bookServiceJob.Notes = ((TextView)findViewById(R.id.edit_notes)).getText().toString();
		new BookingTask().execute(bookServiceJob);
	}
	
	/**
	 * Sends the booking from a background thread. The API reports back through responseReceived,
	 * which switches to the UI thread before touching views.
	 */
	public class BookingTask extends AsyncTask<BookServiceJob, Void, Void> implements ResponseListener {

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Void doInBackground(BookServiceJob... services) {
			PortalApi api = new PortalApi();
			api.Book(services[0], this);
			return null;
		}
		
		@Override
		public void responseReceived(final ServiceResponse response) {
			runOnUiThread(
					new Runnable() {

						@Override
						public void run() {
					        mAsyncTask = null;

							// NO_DATA counts as success, so an empty reply shows no toast. Either
							// way the user is sent to MainActivity, and FLAG_ACTIVITY_CLEAR_TOP
							// finishes any activities stacked above an existing MainActivity.
							if (!response.isSuccess() && response.error != ServiceError.NO_DATA) {
								Toast.makeText(BookServiceActivity.this, getResources().getString(R.string.toast_booking_failed), Toast.LENGTH_SHORT).show();
							}
							Intent intent = new Intent(BookServiceActivity.this, MainActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					}
			);
		}
	}
	
	/**
	 * Fetches quote details for one workshop and service job. The progress bar appears in
	 * onPreExecute and is hidden once the reply is handled.
	 */
	public class QuoteDetailsTask extends AsyncTask<Void, Void, Void> implements ResponseListener {
		
		private int workshopId;
		private int serviceJobId;

		public QuoteDetailsTask(int workshopId, int serviceJobId) {
			this.workshopId = workshopId;
			this.serviceJobId = serviceJobId;
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... args) {			
		    PortalApi api = new PortalApi();
		    api.getQuote(serviceJobId, workshopId, ResponseMode.FORCE_REFRESH, this);
			return null;
		}
		
		@Override
		public void responseReceived(final ServiceResponse response) {
			runOnUiThread(
					new Runnable() {

						@Override
						public void run() {
							if (response.isSuccess()) {
								QuoteDetails details = (QuoteDetails)response.result;
								populateBooking(details);
							}
							else {
								// A failed fetch shows a connection error and closes the screen,
								// since nothing can be booked without a quote.
								Toast.makeText(BookServiceActivity.this, getResources().getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
								finish();
							}
							mProgressBar.setVisibility(View.GONE);
						}
					}
			);
		}
	}

}
