/*
 * Shows a list of voice message groups and sends taps on a calibration cell or on a group to other
 * screens. onCreate builds the list once from getData, whose entries depend on configuration flags
 * read through ConfigurationHelper. It hands that list to VoiceControlListAdapter, which reports
 * taps back through the listener callbacks here. Leaving by the back or home button plays a
 * slide-out transition.
 */
package com.veldevan.aftermarket.app.voice_control

import android.os.Bundle
import android.view.MenuItem
import android.content.Intent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.VoiceRecognitionActivity
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.lizy.VoiceMessageGroup

class VoiceControlActivity : CustomTransitionActionBarActivity(), VoiceControlListClickListener {

    private var recyclerView: RecyclerView? = null
    private var listAdapter: VoiceControlListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_control)

        recyclerView = findViewById(com.veldevan.surabraJac.R.id.recyclerView)

        recyclerView?.layoutManager = LinearLayoutManager(this)

        // The activity itself is the click listener. The data is set before the adapter is
        // attached to the RecyclerView.
        listAdapter = VoiceControlListAdapter(this)
        listAdapter?.setData(getData())
        recyclerView?.adapter = listAdapter

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

    }

    override fun onBackPressed() {
        super.onBackPressed()
        slideOutTransition()
    }

    /**
     * Only the home button is handled: it finishes the activity, slides out and returns true. Any
     * other item returns false without calling super.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                slideOutTransition()
                return true
            }
        }
        return false
    }

    override fun onCalibrationCellClicked() {

        val intent = Intent(this@VoiceControlActivity, VoiceRecognitionActivity::class.java)
        startActivityWithAnimation(intent)
    }

    /**
     * Groups with no messages are ignored, so no message block screen opens for them.
     */
    override fun onVoiceMessageGroupClicked(messageGroup: VoiceMessageGroup) {
        if (messageGroup.getMessages().isEmpty()) {
            return
        }
        startActivityWithAnimation(VoiceMessagesBlockActivity.getActivityIntent(this, messageGroup))
    }


    /**
     * Builds the list in a fixed order. TRIP_DETECTION comes first when smart drive is enabled,
     * then APP_START and GREETINGS always. FEEDBACK, I_BEACONS, FIND_MY_CAR and DAILY_QUOTES_GROUP
     * follow, each only when its own configuration check passes. With every check failing, the
     * list holds just the two fixed groups.
     */
    private fun getData(): List<VoiceMessageGroup> {

        val content = ArrayList<VoiceMessageGroup>()
        val configurationHelper =
            ConfigurationHelper.getInstance(MyApplication.getInstance())

        if (configurationHelper.isSmartDriveEnabled) {
            content.add(VoiceMessageGroup.TRIP_DETECTION)
        }
        content.add(VoiceMessageGroup.APP_START)
        content.add(VoiceMessageGroup.GREETINGS)

        if (configurationHelper.isVoiceControlMessageGroupEnabled(VoiceMessageGroup.FEEDBACK.name)) {
            content.add(VoiceMessageGroup.FEEDBACK)
        }

        if (configurationHelper.isIBeaconActivitiesEnabled) {
            content.add(VoiceMessageGroup.I_BEACONS)
        }

        if (configurationHelper.isScreenAvailable("ScreenLocation2")) {
            content.add(VoiceMessageGroup.FIND_MY_CAR)
        }

        if (configurationHelper.isVoiceControlMessageGroupEnabled(VoiceMessageGroup.DAILY_QUOTES_GROUP.name)) {
            content.add(VoiceMessageGroup.DAILY_QUOTES_GROUP)
        }

        return content
    }
}
