/*
 * Shows the trial summary screen: after setting its layout, it puts a
 * HeritageTrialSummaryFragment, created with true, into the main_layout container, replacing
 * whatever that container held.
 */
package com.veldevan.aftermarket.app.heritage

import android.os.Bundle
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity

class HeritageTrialSummaryActivity : AbsBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_trial_summary)


        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(com.veldevan.surabraJac.R.id.main_layout, HeritageTrialSummaryFragment.newInstance(
            true
        ))
        transaction.commit()
    }
}
