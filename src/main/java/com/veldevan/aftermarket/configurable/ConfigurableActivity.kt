/*
 * Shows and edits three threshold values, labelled braking, acceleration and cornering, which are
 * kept as strings in the default shared preferences. onCreate copies the stored values, or
 * built-in defaults when a key is unset, into three text fields. saveThresholds reads the fields
 * back and writes each one under the same key used for loading. The load and save keys must stay
 * identical, or saved edits will not reappear.
 */
package com.veldevan.aftermarket.configurable

import android.os.Bundle
import android.preference.PreferenceManager
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.Toast

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity

class ConfigurableActivity : CustomTransitionActionBarActivity() {

    /**
     * Assigned in onCreate; saveThresholds depends on onCreate having run first.
     */
    private lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_configurable)
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        retrieveCurrentThresholdValues()
    }

    private fun retrieveCurrentThresholdValues() {
        val defaultAccelerationThreshold = "0.4"
        val defaultBrakingThreshold = "0.4"
        val defaultCorneringThreshold = "0.35"
        // getString returns the default only when the key is absent, and the elvis operator also
        // covers a null result, so the fields never receive null; on first launch braking shows
        // 0.4 and cornering 0.35.
        val brakingThreshold = sharedPref.getString("BreakingThreshold", defaultBrakingThreshold) ?: defaultBrakingThreshold
        val accelerationThreshold = sharedPref.getString("AcceleratingThreshold", defaultAccelerationThreshold) ?: defaultAccelerationThreshold
        val corneringThreshold = sharedPref.getString("CorneringThreshold", defaultCorneringThreshold) ?: defaultCorneringThreshold

        findViewById<EditText>(R.id.brakingThreshold).setText(brakingThreshold)
        findViewById<EditText>(R.id.accelerationThreshold).setText(accelerationThreshold)
        findViewById<EditText>(R.id.corneringThreshold).setText(corneringThreshold)
    }


    /**
     * The View argument is never read; the signature matches an XML onClick handler.
     */
    fun saveThresholds(view: View) {
        val brakingThreshold = findViewById<EditText>(R.id.brakingThreshold).text.toString()
        val accelerationThreshold = findViewById<EditText>(R.id.accelerationThreshold).text.toString()
        val corneringThreshold = findViewById<EditText>(R.id.corneringThreshold).text.toString()

        // Focus is cleared only after all three texts have been read.
        findViewById<EditText>(R.id.brakingThreshold).clearFocus()
        findViewById<EditText>(R.id.accelerationThreshold).clearFocus()
        findViewById<EditText>(R.id.corneringThreshold).clearFocus()

        // Each apply commits its own editor asynchronously, so the three keys are persisted as
        // separate writes.
        sharedPref.edit().putString("BreakingThreshold", brakingThreshold).apply()
        sharedPref.edit().putString("AcceleratingThreshold", accelerationThreshold).apply()
        sharedPref.edit().putString("CorneringThreshold", corneringThreshold).apply()

        Toast.makeText(this, getString(R.string.done), Toast.LENGTH_SHORT).show()
    }
}
