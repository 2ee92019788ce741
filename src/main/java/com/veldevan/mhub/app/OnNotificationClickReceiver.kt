/*
 * Reacts to a notification-tap broadcast by starting the activity class that the manager reports
 * as main, in a new task, and can forward two question-dialog extras.
 */
package com.veldevan.mhub.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class OnNotificationClickReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY" -> {
                // If the manager has no main activity set, the broadcast is dropped.
                val mainActivity = SCPSmartDriveManager.getInstance(context).mainActivity
                if (mainActivity != null) {
                    // An app id is optional; when present it must equal the manager's appPrefix,
                    // so only the matching app acts on a shared broadcast.
                    if (intent.hasExtra("com.veldevan.android.APP_ID_KEY")) {
                        val appId = intent.getStringExtra("com.veldevan.android.APP_ID_KEY")
                        if (appId != SCPSmartDriveManager.getInstance(context).appPrefix) {
                            // if this is not the target application for the given App_ID
                            return
                        }
                    }

                    val i = Intent(context, mainActivity)
                    // Needed because a receiver's context is not an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Extras are copied only when both are present; the second is read as a
                    // boolean defaulting to true.
                    if (intent.hasExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY") &&
                        intent.hasExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY")) {
                        i.putExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", intent.getBooleanExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", false))
                        i.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", intent.getBooleanExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true))
                    }
                    context.startActivity(i)
                }
            }
        }
    }
}
