/*
 * Lets the user enter an address, geocodes it, and fetches workshop quotes for a service job. The
 * job id, vehicle name and service type come from the launching Intent. A search starts from the
 * button or the keyboard's search action and runs QuoteTask. QuoteTask's doInBackground resolves
 * the address with Geocoder and passes itself as listener to PortalApi.getQuotes; responseReceived
 * then moves to the UI thread to sort and show the quotes. The sort spinner's position chooses the
 * order both when results arrive and when the user changes it later, sorting the adapter's list in
 * place. The public open methods start BookServiceActivity for a quote or open a map app for a
 * location.
 */
package com.veldevan.aftermarket.app;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.WorkshopQuote;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class QuoteActivity extends CustomTransitionActionBarActivity {

    /**
     * The row layout id handed to QuoteListAdapter. That adapter builds its own QuoteListItem
     * views.
     */
    private final int mResId = R.layout.quote_list_item;
    private ListView mList;

    private Spinner sortSpinner;
    private QuoteListAdapter mAdapter;
    private ProgressBar mProgressBar;

    /**
     * Holds -1 when the launching Intent has no "id" extra. It is sent with every quote request
     * and to the booking screen.
     */
    private int serviceJobId;
    private String vehicleName;
    private String serviceType;


    public QuoteActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        mProgressBar = (ProgressBar) findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        // All three values must be read before setupServiceData, which displays the vehicle name
        // and service type.
        serviceJobId = getIntent().getIntExtra("id", -1);
        vehicleName = getIntent().getStringExtra("vehicle_name");
        serviceType = getIntent().getStringExtra("service_type");
        setupServiceData();

        mList = (ListView) findViewById(R.id.list_quote);

        sortSpinner = (Spinner) findViewById(R.id.spinner_sort);
        sortSpinner.setOnItemSelectedListener(spinnerListener);

        Button searchButton = (Button) findViewById(R.id.button_search);
        searchButton.setOnClickListener(searchListener);

        ((EditText) findViewById(R.id.text_search)).setOnEditorActionListener(keyBoardListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        slideOutTransition();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            // Starts a timed event that onStop ends under the same name. Both calls are guarded by
            // the same Flurry flag.
            FlurryAgent.onPageView();
            // log activity
            FlurryAgent.logEvent("Get Quotes Screen", true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            // stop logging
            FlurryAgent.endTimedEvent("Get Quotes Screen");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The Up arrow behaves like back: it finishes the screen and plays the slide-out
        // transition.
        if (id == android.R.id.home) {
            finish();
            slideOutTransition();
            return true;
        }

        // Other menu items are reported as not handled.
        return false;
    }

    public void openLocationInGoogleMap(double latitude, double longitude, String locationName) {

        try {
            // Builds a geo URI with the name in parentheses after the coordinates. For latitude
            // 1.5, longitude 2.5 and name "Shop", the result is
            // "geo:1.5,2.5?q=1.5%2C2.5(Shop)&z=16", because Uri.encode escapes the comma but keeps
            // the parentheses.
            String base = "geo:" + latitude + "," + longitude;
            String query = latitude + "," + longitude + "(" + locationName + ")";
            String encodedQuery = Uri.encode(query);
            String zoom = "16";
            Uri uri = Uri.parse(base + "?q=" + encodedQuery + "&z=" + zoom);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // startActivity throws if no installed app handles geo URIs. The catch below turns
            // that into a toast.
            startActivity(intent);
        } catch (Exception e) {
            // If the Google Maps app is not available, then a message will be toasted
            Toast.makeText(this, R.string.toast_google_maps_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends only the job id and workshop id. The overload below sends the whole quote instead.
     */
    public void openBookServiceActivity(int workshopId) {
        // Start the book service activity
        Intent intent = new Intent(this, BookServiceActivity.class);
        intent.putExtra("id", serviceJobId);
        intent.putExtra("workshop_id", workshopId);
        startActivity(intent);
        slideInTransition();
    }

    public void openBookServiceActivity(WorkshopQuote quote) {
        // Start the book service activity
        Intent intent = new Intent(this, BookServiceActivity.class);
        Bundle b = new Bundle();
        // The quote is passed as a Serializable, so WorkshopQuote must stay serializable.
        b.putSerializable("workshop_quote", quote);
        b.putInt("id", serviceJobId);
        intent.putExtras(b);
        startActivity(intent);
        slideInTransition();
    }

    /**
     * Sorts the list in place according to the spinner position: 0 by Quote ascending, 1 by
     * DistanceMeters ascending, and 2 by Rating descending. For example, ratings 3, 5, 4 become 5,
     * 4, 3. A null or empty list is left unchanged.
     */
    private void sortQuotes(int position, List<WorkshopQuote> quotes) {

        if (quotes != null && quotes.size() != 0) {
            Comparator<WorkshopQuote> comparator = null;

            switch (position) {
                case 0:
                    comparator = new Comparator<WorkshopQuote>() {
                        @Override
                        public int compare(WorkshopQuote lhs, WorkshopQuote rhs) {
                            if (lhs.Quote < rhs.Quote) {
                                return -1;
                            } else if (lhs.Quote > rhs.Quote) {
                                return +1;
                            }
                            return 0;
                        }
                    };
                    break;
                case 1:
                    comparator = new Comparator<WorkshopQuote>() {
                        @Override
                        public int compare(WorkshopQuote lhs, WorkshopQuote rhs) {
                            if (lhs.DistanceMeters < rhs.DistanceMeters) {
                                return -1;
                            } else if (lhs.DistanceMeters > rhs.DistanceMeters) {
                                return +1;
                            }
                            return 0;
                        }
                    };
                    break;
                case 2:
                    comparator = new Comparator<WorkshopQuote>() {
                        @Override
                        public int compare(WorkshopQuote lhs, WorkshopQuote rhs) {
                            if (lhs.Rating > rhs.Rating) {
                                return -1;
                            } else if (lhs.Rating < rhs.Rating) {
                                return +1;
                            }
                            return 0;
                        }
                    };
                    break;
            }

            // Collections.sort is stable, so quotes with equal keys keep the order the server
            // sent.
            Collections.sort(quotes, comparator);
        }
    }

    private void search() {
        TextView address = (TextView) findViewById(R.id.text_search);
        String sAddress = address.getText().toString();
        // An empty field shows a toast and does not start a request.
        if (sAddress.length() == 0) {
            Toast.makeText(this, getResources().getString(R.string.toast_invalid_adress), Toast.LENGTH_LONG).show();
            return;
        } else {
            // Each search creates a new task bound to the job id.
            new QuoteTask(serviceJobId).execute(sAddress);
        }
    }

    private void setupServiceData() {
        ((TextView) findViewById(R.id.value_vehicle)).setText(vehicleName);
        ((TextView) findViewById(R.id.value_type)).setText(serviceType);
    }

    public class QuoteTask extends AsyncTask<String, Void, Void> implements ResponseListener {

        /**
         * Only the first geocoding match is requested and used.
         */
        public static final int MAX_GEOCODING_RESULTS = 1;

        private int id;

        public QuoteTask(int id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work. The sort controls stay hidden
            // until responseReceived shows them again.
            mProgressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_sort).setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(String... place) {
            String sAddress = place[0];
            LatLng location = null;

            final Geocoder geocoder = new Geocoder(QuoteActivity.this.getApplicationContext(), Locale.getDefault());
            List<Address> addresses = null;
            try {
                // This call blocks on a lookup, which is why it runs in doInBackground. An
                // IOException is logged and treated as "no location".
                addresses = geocoder.getFromLocationName(sAddress, MAX_GEOCODING_RESULTS);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    if (address != null) {
                        location = new LatLng(address.getLatitude(), address.getLongitude());
                    }
                }
            } catch (IOException e) {
                Timber.w("Geocoding failed: " + e.getMessage());
            }

            if (location == null) {
                // Calling the listener directly with null sends a failed geocode down the same UI
                // path as a failed API response: a toast and an empty list.
                responseReceived(null);
            } else {
                PortalApi connector = new PortalApi();
                // FORCE_REFRESH is passed as the ResponseMode, and this task is the listener that
                // responseReceived is called on.
                connector.getQuotes(id, location.latitude, location.longitude, ResponseMode.FORCE_REFRESH, this);
            }

            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {

            // responseReceived can be called off the main thread, for example from doInBackground
            // above. All view work is therefore posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<WorkshopQuote> quotes;

                    if (response != null && response.isSuccess()) {
                        quotes = (List<WorkshopQuote>) response.result;
                    } else {
                        // The same message appears for a failed geocode and for a null or
                        // unsuccessful API response. The list is then emptied.
                        Toast.makeText(QuoteActivity.this, "Could not find such a location", Toast.LENGTH_LONG).show();
                        quotes = new ArrayList<WorkshopQuote>();
                    }

                    if (mList != null) {
                        findViewById(R.id.layout_sort).setVisibility(View.VISIBLE);
                        Spinner spinner = (Spinner) findViewById(R.id.spinner_sort);
                        // Uses the current spinner position so that new results follow the order
                        // already chosen.
                        int position = spinner.getSelectedItemPosition();
                        sortQuotes(position, quotes);
                        // The first result creates the adapter around the result list itself.
                        // Later results replace that list's contents in place, so the spinner
                        // listener keeps sorting the list the adapter displays.
                        if (mAdapter == null) {
                            mAdapter = new QuoteListAdapter(QuoteActivity.this, mResId, quotes);
                            mList.setAdapter(mAdapter);
                        } else {
                            mAdapter.getData().clear();
                            mAdapter.getData().addAll(quotes);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideSoftKeyboard();
            search();
        }
    };


    private TextView.OnEditorActionListener keyBoardListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the keyboard's search action is consumed. Returning false for other actions
            // leaves them to the default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSoftKeyboard();
                search();
                handled = true;
            }
            return handled;
        }
    };


    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
            // Before the first search there is no adapter, so a spinner selection then has no
            // effect and the order is applied when results arrive.
            if (mAdapter != null) {
                sortQuotes(position, mAdapter.getData());
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focus = this.getCurrentFocus();
        // With no focused view there is no window token, and the keyboard is left as it is.
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
