/*
 * Handles Firebase Cloud Messaging callbacks. On a token refresh it forwards the token to the
 * portal, but only while a user is logged in. For a data message it posts a notification built
 * from the payload's title, body, url, type and id. It also parses a JSON Commands array, and each
 * GetPoiCommand in it reloads user places and rules. sendNotification both sends a local broadcast
 * with the notification id and builds a tap intent that opens the url or MainActivity. The
 * companion's sendRegistrationToServer needs no service instance, and on success it stores the
 * token on the application and broadcasts that registration is complete.
 */
package com.veldevan.aftermarket.fcm

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.reflect.TypeToken
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MainActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.fcm.model.Command
import com.veldevan.aftermarket.fcm.model.GetPoiCommand
import com.veldevan.aftermarket.utils.GsonHelper
import com.veldevan.aftermarket.utils.NotificationHelper
import com.veldevan.aftermarket.utils.loadUserPlacesAndRules
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse

/**
 * Handles incoming FCM messages and token refreshes, showing a notification for each data message.
 */
class ScopeFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        Log.d(TAG, "Refreshed token: $refreshedToken")

        val apiClient = PortalApiClient.getInstance()
        // Without a logged-in user the refreshed token is only logged and is not sent.
        if(apiClient.isUserLoggedIn){
            sendRegistrationToServer(refreshedToken)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage?.from)

        // Check if message contains a data payload.
        if (remoteMessage?.data?.isNotEmpty() == true) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            val notificationMap = remoteMessage.data
            val title = notificationMap["title"]
            val body = notificationMap["body"]
            val url = notificationMap["url"]
            val type = notificationMap["type"]
            // A missing id gives 0, so all such notifications share id 0 and request code 0. A
            // non-numeric id makes toInt throw NumberFormatException.
            val notificationId = notificationMap["id"]?.toInt() ?: 0

            // Only the type label is matched, and any type other than these two gets the third
            // type id. A notification is posted only when both title and body are present.
            if (title != null && body != null) when (type) {
                NotificationType.GROUP_MESSAGE.label -> {
                    sendNotification(notificationId, title!!, body!!, url, 100001)
                }
                NotificationType.TRIAL_FINISHED.label -> {
                    sendNotification(notificationId, title!!, body!!, url, 100002)
                }
                else -> {
                    sendNotification(notificationId, title!!, body!!, url, 100003)
                }
            }

            // handle the incoming update commands
            val command = notificationMap["Commands"]
            if (!TextUtils.isEmpty(command)) {
                // The TypeToken carries the generic List<Command> type, which Gson needs to build
                // the list; the Commands value must therefore be a JSON array.
                val list: List<Command> = GsonHelper.create().fromJson(command, object : TypeToken<List<Command>>() {}.type)

                for (item: Command in list) {
                    // The check matches only if the Gson instance from GsonHelper produces the
                    // GetPoiCommand subtype, and loading runs once for each such command, so two
                    // of them load twice.
                    if(item is GetPoiCommand){

                        loadUserPlacesAndRules(this)
                    }
                }
            }
        }
    }


    private fun sendNotification(notificationId: Int, title: String, body: String, url: String?, typeId: Int) {
        val intent: Intent
        // An empty url also falls through to MainActivity; for example, an empty url with type
        // GroupMessage opens MainActivity with type extra 100001.
        if (url != null && !TextUtils.isEmpty(url)) {
            intent = Intent("android.intent.action.VIEW")
            intent.data = Uri.parse(url)
        } else {
            intent = Intent(this, MainActivity::class.java)
            // CLEAR_TOP brings an existing MainActivity forward and finishes the activities above
            // it; the extras carry the notification id and type id.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("notification_id", notificationId)
            intent.putExtra("notification_type", typeId)
        }

        // notify listeners in the foreground through a local broadcast
        val pushNotification = Intent("com.veldevan.PUSH_FOREGROUND_BROADCAST_KEY")
        // The action string doubles as the extra key, and the broadcast is sent before the
        // notification is posted.
        pushNotification.putExtra("com.veldevan.PUSH_FOREGROUND_BROADCAST_KEY", notificationId)
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification)

        val nHelper = NotificationHelper(this)
        // FLAG_ONE_SHOT allows the pending intent to be sent only once. The notification id is the
        // request code, so each notification keeps its own intent and extras.
        val pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = nHelper.getNotification(title, body, R.drawable.ic_launcher)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))

        nHelper.notify(notificationId, notificationBuilder)
    }


    /**
     * Each constant pairs the payload type label matched in onMessageReceived with a numeric code.
     */
    enum class NotificationType(val label: String, val code: Int) {
        GROUP_MESSAGE("GroupMessage", 32),
        TRIAL_FINISHED("TrialFinished", 33),
        PLUGGED_OUT("PluggedOut", 10),
        PLUGGED_IN("PluggedIn", 11),
        PLACE_ENTRY("POIPlaceEntry", 56),
        PLACE_EXIT("POIPlaceExit", 57),

        DO_NOT_ENTER_PLACE("POIDoNotEnterPlace", 53),
        DO_NOT_EXIT_PLACE("POIDoNotExitPlace", 54),
        MUST_LEAVE_BY_TIME_RANGE("POIMustLeaveByTimeRange", 55),

        ARRIVE_IN_GIVEN_TIME("POIArriveInGivenTime", 52);
    }


    companion object {

        private const val TAG = "ScopeFCMService"

        /**
         * Sends the FCM token to the portal; on success stores it and broadcasts the registration.
         */
        fun sendRegistrationToServer(token: String) {
            // The callback runs when the portal responds, and a failed response stores and
            // broadcasts nothing.
            PortalApiClient.getInstance().pushNotificationConfig(token,
                    object : ServiceCallback<ServiceResponse<Void>> {
                        override fun onResult(response: ServiceResponse<Void>) {
                            if (response.isSuccessful) {
                                // The token is kept on the application only after the server
                                // accepts it.
                                MyApplication.getInstance().fcmToken = token

                                val rateRegistration = Intent("com.Scope.Driver.REGISTRATION_COMPLETE")

                                // The application context is used here because this companion path
                                // has no service instance.
                                LocalBroadcastManager.getInstance(MyApplication.getInstance().applicationContext).sendBroadcast(rateRegistration)

                            }


                        }
                    })
        }
    }

}
