/*
 * Hosts the remote diagnostics screen. When its view is created, it configures the shared REST
 * client and then fills its content area with one of two child fragments. A progress child is
 * shown when RDManager holds a request id, and a workshop list child otherwise. Calling
 * updateFragment repeats that choice after the request state changes.
 */
package com.veldevan.aftermarket.app.diagnostics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.diagnostics.progress.RDProgressFragment
import com.veldevan.aftermarket.app.diagnostics.workshops.RDWorkshopsFragment
import com.veldevan.diagnostics.RDClientConfiguration
import com.veldevan.diagnostics.RDRestClient

class RDMainFragment : Fragment(), RDFragmentUpdateListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_rd_main, container, false)
        val config = RDClientConfiguration.Builder()
                .baseUrl("https://rd-staging.example/RemoteDiagnostics/")
                .username("YOUR_RD_USERNAME")
                .password("YOUR_RD_PASSWORD")
                .build()
        // Must run before loadFragment, because the first access to RDManager there runs its init,
        // which calls RDRestClient.getInstance to fetch workshop details.
        RDRestClient.init(config)
        loadFragment()
        return view
    }

    override fun updateFragment() {
        loadFragment()
    }

    private fun loadFragment() {
        // Using childFragmentManager keeps the shown fragment owned by this fragment, and replace
        // drops the child shown before, so repeated updateFragment calls swap children rather than
        // stack them.
        val transaction = childFragmentManager.beginTransaction()
        if (RDManager.getRDRequestId() != null) {
            transaction.replace(com.veldevan.surabraJac.R.id.main_layout, RDProgressFragment())
        } else {
            transaction.replace(com.veldevan.surabraJac.R.id.main_layout, RDWorkshopsFragment())
        }
        transaction.commit()
    }
}
