/*
 * Lets the user enter a postcode and pick a type of work, then opens an external quote page in
 * another app with those values and the vehicle's plate number. onCreate starts a
 * VehicleDetailsTask that asks PortalApi for the insured vehicle's details, and its callback
 * writes the plate into the screen on the UI thread. The list click listener and the postcode
 * watcher both call validateInput, which enables the quotes button only when a postcode is typed
 * and a row is selected. The button then fills the URL template and hands it to showURL.
 */
package com.veldevan.aftermarket.app;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.PolicyVehicleUnitUser;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdGaragesActivity extends CustomTransitionActionBarActivity {
	
	/**
	 * MessageFormat fills the placeholders in order: {0} postcode, {1} work-type id, {2} plate
	 * text.
	 */
	private static final String ID_GARAGES_URL = "http://www.idgarages.com/devis/{0}/{1}/{2}/?utm_source=PartnerInsurer&utm_medium=partner&utm_campaign=cle_connectee";
	
	private EditText postcodeEditText;
	private Button getQuotesButton;
	private TextView plateNumberTextView;
	private ListView mListView;
	/**
	 * After onCreate this holds only entries that had a "name", in the same order as the adapter
	 * rows, so a list position indexes straight into it.
	 */
	private JSONArray items;
	

	/**
	 * -1 means no row chosen yet; validateInput keeps the button disabled until this is above -1.
	 */
	private int selectedItem = -1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_id_garages);	
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mProgressBar = (ProgressBar)findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
		
		getQuotesButton = (Button)findViewById(R.id.get_quotes_Button);
		getQuotesButton.setOnClickListener(getQuotesButtonClickListener);
		
		plateNumberTextView = (TextView)findViewById(R.id.license_plate_TextView);
		
		int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();
		int userId = MyApplication.getInstance().getAppUserId();
		// The task is kept in mAsyncTask so onDestroy can cancel it; the task's callback clears
		// the field once a response arrives.
		mAsyncTask = new VehicleDetailsTask(userId, insuredVehicleId);
		mAsyncTask.execute();
		
		postcodeEditText = (EditText)findViewById(R.id.postcode_EditText);
		postcodeEditText.addTextChangedListener(mTextWatcher);
		
		// types of work
		items = ConfigurationHelper.getInstance(this).getTypesOfWork();
        
        ArrayList<String> array = new ArrayList<String>();
        JSONArray validItems = new JSONArray();

        // An entry without a string "name" throws in getString and the empty catch skips it. For
        // example, with three entries where the second has no name, the list shows two rows and
        // validItems holds the first and third, so row 1 maps to the third original entry.
        for (int i = 0; i < items.length(); i++) {
			try {
				
				JSONObject item = items.getJSONObject(i);			
				String name = item.getString("name");
				validItems.put(item);
				array.add(name);				
				 
			} catch (Exception e) {
				
			}
        } 
		 
		// Swapping in the filtered array keeps list positions and item indexes aligned.
		items = validItems;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				   android.R.layout.simple_list_item_1, array); 

		// Assign the adapter to ListView

        mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(adapter); 

		mListView.setOnItemClickListener(listViewOnClickListener);
		
		// Runs once here so the button starts disabled before any input.
		validateInput();
	}
	
	
	View.OnClickListener getQuotesButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String id = "";
			try {
				// If this lookup throws, the error is logged and id stays as the empty string,
				// which still goes into the URL.
				id = items.getJSONObject(selectedItem).getString("id");
			} catch (Exception e) {
				Log.e("Tag", e.getLocalizedMessage());
			}
			mListView.getSelectedItemPosition();
			// The plate argument is whatever the text view holds at click time, which is set only
			// after the vehicle response succeeds.
			String urlString = MessageFormat.format(ID_GARAGES_URL, postcodeEditText.getText().toString(), id, plateNumberTextView.getText());
			showURL(urlString);

		}
	};
	
	AdapterView.OnItemClickListener listViewOnClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	   	
	        // The position is the adapter row, which matches the index in items.
	        selectedItem = position;
	        validateInput();
	    }
	};
	
	TextWatcher mTextWatcher = new TextWatcher() {
		 
		@Override
		public void afterTextChanged(Editable s) {
			
			// Re-checked after every edit, so clearing the postcode disables the button again.
			validateInput();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {				
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	
	};

	@Override
	protected void onStart() {
		super.onStart();
		
		boolean flurryEnabled = ConfigurationHelper.getInstance(this).isFlurryEnabled();
		
		if(flurryEnabled)
		{
			FlurryAgent.onPageView();
			
			// This starts a timed event; onStop ends it under the same name.
			FlurryAgent.logEvent("ID Garages Screen", true);
		}
	}
	
	@Override
	protected void onStop()
	{		
		super.onStop();
		
		boolean flurryEnabled = ConfigurationHelper.getInstance(this).isFlurryEnabled();
		
		if(flurryEnabled)
		{
			FlurryAgent.endTimedEvent("ID Garages Screen");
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
	public void onBackPressed()
	{				
		super.onBackPressed();
		
		finish();
		slideOutTransition();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			slideOutTransition();
			return true;
		}
		return false;
	}

	private ProgressBar mProgressBar;
	private VehicleDetailsTask mAsyncTask = null;

	/**
	 * doInBackground only issues the request. The result arrives through responseReceived, so the
	 * progress bar is hidden there rather than in onPostExecute.
	 */
	public class VehicleDetailsTask extends AsyncTask<Void, Void, Void>
			implements ResponseListener {

		private int userId;
		private int insuredVehicleId;  

		public VehicleDetailsTask(int userId,
				int insuredVehicleId) {
			this.userId = userId;
			this.insuredVehicleId = insuredVehicleId;
		}

		@Override
		protected void onPreExecute() {

			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			PortalApi client = new PortalApi();
			// query API for the vehicle details
			client.getVehicleDetails(userId, insuredVehicleId, ResponseMode.FORCE_REFRESH,
					this);
			return null;
		}

		@Override
		public void responseReceived(final ServiceResponse response) {

			// Posted to the UI thread because the callback updates views and the toast.
			runOnUiThread(new Runnable() {
				public void run() {

					// Clearing the field means onDestroy has nothing to cancel once a response has
					// arrived.
					mAsyncTask = null;

					if (response.isSuccess()) {
						// update the UI
						PolicyVehicleUnitUser vehicle = (PolicyVehicleUnitUser) response.result;

						plateNumberTextView.setText(vehicle.LicensePlate);
					}
					else
					{
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.server_connection_error), Toast.LENGTH_SHORT).show();
					}
					
					// Hidden on both outcomes, so a failed fetch does not leave the spinner
					// showing.
					mProgressBar.setVisibility(View.GONE);
					
				}
			});

		}
	}
	
	private void validateInput()
	{
		// length() counts the typed characters. For example, "7" with row 0 selected enables the
		// button, while an empty postcode or selectedItem of -1 disables it.
		if(postcodeEditText.length()>0 && selectedItem>-1)
		{
			getQuotesButton.setEnabled(true);
		}
		else
		{
			getQuotesButton.setEnabled(false);
		}
		
	}

    private void showURL(String url) {
        // ACTION_VIEW with the parsed URI lets the system pick an app that can open the link.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

}
