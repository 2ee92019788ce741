/*
 * Vehicle-sharing screen that sends each user action to SharesPresenter and shows what the
 * presenter reports back through the SharesContract.View callbacks. The presenter is subscribed in
 * onCreate before the first persons-list load and unsubscribed in onDestroy, and it can check
 * isClosing to see whether the activity is finishing. Remove clicks arrive through
 * SharesListClickListener from the adapter, which is built with this activity. They come back as
 * onItemRemovedSuccessfully with the same item index.
 */
package com.veldevan.aftermarket.app.shares_screen

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.app.MyApplication

/**
 * Vehicle sharing: a code to give to another user, linking with a code received, and the persons
 * who share vehicles with this user (removable). The SharesContract view of SharesPresenter.
 */
class SharesActivity : CustomTransitionActionBarActivity(), SharesContract.View, SharesListClickListener {

    /**
     * Created with the activity, so a recreated activity gets a new presenter and loads the list
     * again in onCreate.
     */
    private val presenter: SharesContract.Presenter = SharesPresenter()
    private lateinit var adapter: VehicleUsersListAdapter

    override val isClosing: Boolean
        get() = isFinishing

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shares)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = VehicleUsersListAdapter(this)
        requireViewById<RecyclerView>(R.id.shares_list).apply {
            layoutManager = LinearLayoutManager(this@SharesActivity)
            adapter = this@SharesActivity.adapter
        }

        // Read once at creation; both buttons send this same string.
        val userId = MyApplication.getInstance().appUserId.toString()
        requireViewById<Button>(R.id.shares_request_code_button).setOnClickListener {
            presenter.requestShareCode(userId)
        }
        requireViewById<Button>(R.id.shares_link_button).setOnClickListener {
            // The code is read from the field when the button is pressed, so the text present at
            // that moment is sent.
            presenter.sendLinkRequest(userId, requireViewById<EditText>(R.id.shares_code_edit_text).text.toString())
        }

        // Subscribing before loadPersonsList lets the presenter report loading status and the
        // first list to this view.
        presenter.subscribe(this)
        presenter.loadPersonsList()
    }

    override fun onDestroy() {
        presenter.unSubscribe()
        super.onDestroy()
    }

    override fun onSharingCodeLoaded(sharingCode: String) {
        requireViewById<TextView>(R.id.shares_code_text_view).text = sharingCode
    }

    override fun onLinkedSuccessfully() {
        // Callers that opened this screen for a result (RulesDefinitionFragment, MainActivity)
        // reload their vehicles, after a link or a removal.
        setResult(Activity.RESULT_OK)
        // The field is emptied and the list is fetched again after the link.
        requireViewById<EditText>(R.id.shares_code_edit_text).setText("")
        presenter.loadPersonsList()
    }

    override fun onPersonsListLoaded(personsList: Map<String, SharePerson>) {
        adapter.updateData(personsList)
    }

    override fun onNetworkError(errorMessage: String) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
    }

    override fun onLoadingStatusChange(inProgress: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        requireViewById<ProgressBar>(R.id.shares_progress).visibility = if (inProgress) View.VISIBLE else View.GONE
    }

    override fun onItemRemovedSuccessfully(itemIndex: Int) {
        setResult(Activity.RESULT_OK)
        // The index is the one passed from the click callback through the presenter, so the
        // adapter removes the row that was clicked.
        adapter.removeItem(itemIndex)
    }

    /**
     * Removals from this user's vehicles pass the user name to revokeSharingWithUser; the other
     * kind goes to removeSubscription with only the subscription.
     */
    override fun onMyVehicleRemoveClicked(subscription: Int, userName: String, itemIndex: Int) {
        presenter.revokeSharingWithUser(subscription, userName, itemIndex)
    }

    override fun onPersonVehicleRemoveClicked(subscription: Int, itemIndex: Int) {
        presenter.removeSubscription(subscription, itemIndex)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate finishes the screen, returning any result set earlier.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
