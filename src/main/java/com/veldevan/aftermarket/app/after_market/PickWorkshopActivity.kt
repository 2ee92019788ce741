/*
 * Lets the user find workshops for a service job, see their quotes, and open one for details.
 * onCreate reads the job id from the intent and wires the list, the sorting segments and the
 * search controls. search geocodes the typed place on a GlobalScope coroutine and asks
 * PortalApiClient.getQuotes for quotes near it. The results are sorted by the checked segment and
 * handed to WorkshopsAdapter. locateMe only fills the search field from the reverse-geocoded last
 * location and does not search by itself. Tapping a row opens ServiceDetailsActivity with request
 * code 1, and an OK result from it is passed on and closes this screen too.
 */
package com.veldevan.aftermarket.app.after_market

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.GeocoderUtil
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.WorkshopQuote
import info.hoang8f.android.segmented.SegmentedGroup
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PickWorkshopActivity : CustomTransitionActionBarActivity() {

    companion object {
        /**
         * Intent extra key for the job id; its string matches the literal extra that bind sends to
         * ServiceDetailsActivity.
         */
        const val KEY_SERVICE_JOB_ID = "SERVICE_JOB_ID"
    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Stays 0 when the intent has no extra; sent with every quote request and forwarded to the
     * details screen.
     */
    var serviceJobId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        serviceJobId = intent.getIntExtra(KEY_SERVICE_JOB_ID, 0)

        setContentView(R.layout.activity_pick_workshop)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // Starts empty; search replaces the contents through update, so the adapter instance
            // is reused.
            adapter = WorkshopsAdapter(listOf<WorkshopQuote>())
        }

        findViewById<TextView>(R.id.locateMeButton).setOnClickListener {
            locateMe()
        }

        val group =  findViewById<SegmentedGroup>(R.id.sortingGroup).apply {
            setOnCheckedChangeListener { _, i ->
                val adapter = (this@PickWorkshopActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter as WorkshopsAdapter)
                adapter.update(sort(adapter.dataSet, i))
            }
        }

        findViewById<Button>(R.id.searchButton).setOnClickListener {
            hideSoftKeyboard()
            search(findViewById<EditText>(R.id.search).text.toString())
        }

        findViewById<EditText>(R.id.search).setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    hideSoftKeyboard()
                    search(findViewById<EditText>(R.id.search).text.toString())
                }
            }
            // Returning false lets the default editor action still run after the search starts.
            false
        }
    }

    private fun locateMe() {
        // Without coarse location permission nothing happens: no permission request is made and no
        // progress is shown.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE

            // Task listeners added without an executor run on the main thread, so the null and
            // failure branches can hide the progress view directly.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location : Location? ->
                    // Got last known location. In some rare situations this can be null.
                    if (location != null) {
                        // Geocoding waits on a background coroutine, so every view change below is
                        // posted back to the UI thread with View.post.
                        GlobalScope.launch {
                            val address = GeocoderUtil.getAddressFromLocation(location.latitude, location.longitude, this@PickWorkshopActivity).await()
                            findViewById<FrameLayout>(R.id.progress).post {
                                findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                            }

                            if (address != null) {
                                val sb = StringBuilder()
                                // Joins the address lines with commas. With maxAddressLineIndex 1
                                // the result is "line0, line1". With -1 the range is empty and the
                                // field is set to an empty string.
                                for(i in 0..address.maxAddressLineIndex) {
                                    sb.append(address.getAddressLine(i))
                                    if (i < address.maxAddressLineIndex) sb.append(", ")
                                }
                                findViewById<EditText>(R.id.search).post {
                                    findViewById<EditText>(R.id.search).setText(sb.toString())
                                }
                            }
                        }
                    }
                    else {
                        findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                    }

                }
                .addOnFailureListener {
                    findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                }
        }

    }

    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                closeActivityWithAnimation()
                return true
            }

            else -> return false
        }
    }

    inner class WorkshopsAdapter(data: List<WorkshopQuote>) : RecyclerView.Adapter<WorkshopsAdapter.ViewHolder>() {
        private val items = mutableListOf<WorkshopQuote>()

        /**
         * Read once, the first time a row view is created, and then shared by every ViewHolder of
         * this adapter.
         */
        private val hidePrice by lazy {
            ConfigurationHelper.getInstance(MyApplication.getInstance()).upcomingServicesHidePrice()
        }

        init {
            items.addAll(data)
        }
        /**
         * Exposes the backing list itself rather than a copy, so a later update changes what
         * earlier readers hold.
         */
        val dataSet: List<WorkshopQuote> get() = items

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_workshop, parent, false)
            return ViewHolder(v, hidePrice)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        fun update(data: List<WorkshopQuote>) {
            items.clear()
            items.addAll(data)
            notifyDataSetChanged()
        }

        inner class ViewHolder(val view: View, val hidePrice: Boolean) : RecyclerView.ViewHolder(view) {
            val name: TextView = view.findViewById<TextView>(R.id.name)
            val distance: TextView = view.findViewById<TextView>(R.id.distance)
            val rating: RatingBar = view.findViewById<RatingBar>(R.id.rating)
            val address: TextView = view.findViewById<TextView>(R.id.address)
            val cost: TextView = view.findViewById<TextView>(R.id.cost)

            fun bind(item: WorkshopQuote) {
                name.text = item.name
                // If distanceMeters is an integer type, the division truncates. For example, 1500
                // is shown as "~1" followed by the km abbreviation.
                distance.text = "~" + (item.distanceMeters / 1000).toString() + " " + view.resources.getString(R.string.distance_km_abbr)
                rating.rating = item.rating
                address.text = item.addressDescription

                // The configuration flag hides the price field entirely instead of showing an
                // empty value.
                if (hidePrice) {
                    cost.visibility = View.GONE
                }
                else {
                    // Two decimals in the default locale. A quote of 12.5 in EUR shows as "12.50
                    // EUR", and the decimal separator varies by locale.
                    cost.text = String.format("%.2f", item.quote) + " " + item.currency
                }

                view.setOnClickListener {
                    // Request code 1 is the one onActivityResult checks before closing this
                    // screen.
                    startActivityForResult(
                        Intent(this@PickWorkshopActivity, ServiceDetailsActivity::class.java)
                            .putExtra("SERVICE_JOB_ID", serviceJobId)
                            .putExtra("WORKSHOP_ID", item.id), 1)
                    slideInTransition()
                }
            }
        }
    }



    /**
     * Orders by rating from high to low, by price from low to high, or by distance from near to
     * far. Any other id, including -1 when no segment is checked, compares as 0. Because
     * sortedWith is stable, such a call keeps the server order. For example, with ratingButton,
     * ratings 3.0 and 4.5 come out as 4.5 then 3.0.
     */
    fun sort(items: List<WorkshopQuote>, sortingId: Int): List<WorkshopQuote> {
        return items.sortedWith(Comparator { o1, o2 ->
            (if (o1 != null) {
                (if (o2 != null) {
                    when (sortingId) {
                        R.id.ratingButton -> if (o1.rating > o2.rating) -1 else if (o1.rating < o2.rating) 1 else 0
                        R.id.priceButton -> if (o1.quote < o2.quote) -1 else if (o1.quote > o2.quote) 1 else 0
                        R.id.distanceButton -> if (o1.distanceMeters < o2.distanceMeters) -1 else if (o1.distanceMeters > o2.distanceMeters) 1 else 0
                        else -> 0
                    } } else null)

            } else null) ?: 0
        })
    }



    private fun search(text: String) {

        findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE

        GlobalScope.launch {
            // A null geocoding result skips the quote request and runs the elvis branch below.
            GeocoderUtil.getAddressFromName(text, this@PickWorkshopActivity).await()?.let { address ->

                PortalApiClient.getInstance().getQuotes(serviceJobId, address.longitude, address.latitude, object: ServiceCallback<ServiceResponse<List<WorkshopQuote>>> {
                    override fun onResult(response: ServiceResponse<List<WorkshopQuote>>) {

                        // Hidden before the success check, so both successful and failed responses
                        // remove the overlay.
                        findViewById<FrameLayout>(R.id.progress).visibility = View.GONE

                        if (response.isSuccessful) {
                            // Sorted by the segment checked right now, so fresh results keep the
                            // order the user already picked.
                            response.result?.let {
                                (findViewById<RecyclerView>(R.id.recyclerView).adapter as WorkshopsAdapter).update(
                                    sort(
                                        it,
                                        findViewById<SegmentedGroup>(R.id.sortingGroup).checkedRadioButtonId
                                    )
                                )
                                // INVISIBLE keeps the sorting bar's space in the layout while
                                // hiding it when no workshops came back.
                                findViewById<FrameLayout>(R.id.sortingLayout).visibility =
                                    if (it.isEmpty()) View.INVISIBLE else View.VISIBLE
                            }
                        }
                        else
                            showServerError(response)
                    }
                })

            }
            ?: findViewById<FrameLayout>(R.id.progress).post {
                // When the typed place cannot be geocoded, the old results are cleared so they are
                // not taken for matches of the new text.
                findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                findViewById<FrameLayout>(R.id.sortingLayout).visibility = View.INVISIBLE
                (findViewById<RecyclerView>(R.id.recyclerView).adapter as WorkshopsAdapter).update(listOf())
            }
        }

    }


    private fun hideSoftKeyboard() {
        val imm =getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If no view has focus, no window token is available and the keyboard is left as it is.
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result from the details screen is passed up to this screen's caller and
        // closes it; any other result leaves the list open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            closeActivityWithAnimation()
        }
    }
}
