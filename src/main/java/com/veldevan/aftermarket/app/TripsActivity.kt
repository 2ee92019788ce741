/*
 * Hosts the trips screen, choosing which fragment fills the main layout when it is created and
 * closing itself when the action-bar up arrow is pressed.
 */
package com.veldevan.aftermarket.app

import android.os.Bundle
import android.view.MenuItem

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.ConfigurationHelper

class TripsActivity  : AbsBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trips)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val fragm = supportFragmentManager.beginTransaction()
        // TripSwitchFragment is used only when smart drive is enabled in the configuration and the
        // insured vehicle is a smart-drive one, otherwise TripFragment.
        if (ConfigurationHelper.getInstance(this@TripsActivity).isSmartDriveEnabled
            && MyApplication.getInstance().insuredVehicleIsSmartDrive()) {
            fragm.replace(com.veldevan.surabraJac.R.id.main_layout, TripSwitchFragment())
        }else{
            fragm.replace(com.veldevan.surabraJac.R.id.main_layout, TripFragment())
        }
        fragm.commit()

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            android.R.id.home -> {
                finish()
                return true
            }

        }
        // Any other menu item is reported as unhandled.
        return false
    }
}
