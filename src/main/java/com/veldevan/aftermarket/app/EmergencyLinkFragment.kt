/*
 * Dialog showing an emergency image that opens the configured emergency link, plus a cancel
 * button. show() attaches a new instance under a fixed tag, and build supplies the custom view and
 * wires both actions, each of which closes the dialog.
 */
package com.veldevan.aftermarket.app

import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View

import androidx.fragment.app.FragmentActivity

import com.avast.android.dialogs.core.BaseDialogFragment
import com.avast.android.dialogs.fragment.SimpleDialogFragment
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.ConfigurationHelper

class EmergencyLinkFragment : SimpleDialogFragment() {

    override fun build(builder: BaseDialogFragment.Builder): BaseDialogFragment.Builder {
        val view = LayoutInflater.from(activity).inflate(R.layout.fragment_emergency_link, null)
        view.findViewById<View>(R.id.emergencyImage).setOnClickListener(View.OnClickListener {
            val url = ConfigurationHelper.getInstance(activity).emergencyLink

            // With no link configured, a tap on the image only dismisses the dialog.
            if (url != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            }
            dismiss()
        })

        builder.setView(view)

        builder.setNegativeButton(R.string.button_cancel) {
            // Every registered negative-button listener is notified with request code 0 before
            // dismissal.
            for (l in negativeButtonDialogListeners) {
                l.onNegativeButtonClicked(0)
            }
            dismiss()
        }

        return builder
    }

    companion object {
        private const val TAG = "EmergencyLink"

        fun show(activity: FragmentActivity) {
            EmergencyLinkFragment().show(activity.supportFragmentManager, TAG)
        }
    }
}
