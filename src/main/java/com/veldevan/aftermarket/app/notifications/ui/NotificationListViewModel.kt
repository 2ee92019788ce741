/*
 * Builds the list of notifications the screen shows. It first publishes what NotificationsRepo
 * already holds, then asks the portal service for four kinds of notifications: trip events, area
 * notifications, place notifications and group messages. Each successful response is turned into
 * Notification objects on the main thread and merged with the stored items so that their
 * shouldBeShown flag is kept. The result is written back to the repository, and the whole stored
 * list is published again through notifications. Responses arrive independently, so one loadData
 * call can update notifications up to five times, and the last callback to finish sets the final
 * value.
 */
package com.veldevan.aftermarket.app.notifications.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.notifications.NotificationsRepo
import com.veldevan.aftermarket.app.notifications.model.Notification
import com.veldevan.aftermarket.fcm.ScopeFirebaseMessagingService.NotificationType
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.EntityList
import com.veldevan.portalapiclient.models.Event
import com.veldevan.portalapiclient.models.NotificationDetails
import com.veldevan.portalapiclient.models.ODataResponse
import com.veldevan.portalapiclient.models.Notification as PortalNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class NotificationListViewModel : ViewModel() {
    /**
     * Always holds the full repository contents as read by NotificationsRepo.getAll(), never just
     * one kind, so observers can replace their whole list on each update.
     */
    val notifications = MutableLiveData<List<Notification>>()

    /**
     * Read once when the view model is created and passed to the event and push-notification
     * requests as their lifetime argument.
     */
    private val notificationLifetime = ConfigurationHelper.getInstance(MyApplication.getInstance()).notificationLifetime

    /**
     * Each call starts a new round of requests. Calling it again while earlier callbacks are
     * pending lets both rounds write to the repository and to notifications.
     */
    fun loadData() {
        GlobalScope.launch(Dispatchers.Main) {
            // show what is stored first, then refresh each kind from the service
            notifications.value = NotificationsRepo.getAll()
            // These four calls only start requests and return at once. Their results come back
            // through callbacks in whatever order the service answers.
            requestTripEvents()
            requestAreaNotifications()
            requestPoiNotifications()
            requestGroupMessages()
        }
    }

    private fun requestTripEvents() {
        PortalApiClient.getInstance().getEvents(notificationLifetime, 0,
            object : ServiceCallback<ServiceResponse<EntityList<Event>>> {
                override fun onResult(result: ServiceResponse<EntityList<Event>>) {
                    // A failed call, or a result that is not an EntityList, does nothing, so the
                    // list published earlier stays on screen.
                    if (result.isSuccessful) {
                        (result.result as? EntityList<Event>)?.let {
                            GlobalScope.launch(Dispatchers.Main) {
                                val notificationGroup = Notification.Group.DRIVING_EVENTS

                                val itemsInDb = NotificationsRepo.getByGroup(notificationGroup)
                                // A null dataList makes items null. In that case the stored
                                // driving events are still deleted below and nothing replaces
                                // them.
                                val items = it.dataList?.map { event ->
                                    val newItem = Notification.fromDrivingEvent(event)
                                    newItem?.apply {
                                        // The lookup uses Notification equality. singleOrNull
                                        // gives null when there are zero matches or more than one,
                                        // so the stored flag is copied only when exactly one
                                        // stored item equals the new one.
                                        val dbItem = itemsInDb.singleOrNull { it == newItem }
                                        dbItem?.let { shouldBeShown = it.shouldBeShown }
                                    }
                                }?.filterNotNull()

                                // The delete is joined before the add so that the whole group is
                                // replaced. Reversing the order, or not waiting, could remove the
                                // items that were just added.
                                NotificationsRepo.delete(itemsInDb).join()
                                items?.let { NotificationsRepo.addAll(items).join() }

                                // Reads everything back, including the other kinds, so this update
                                // does not drop notifications that another callback stored.
                                notifications.value = NotificationsRepo.getAll()
                            }
                        }
                    }
                }
            })
    }

    private fun requestAreaNotifications() {
        PortalApiClient.getInstance().getNotifications(
            object : ServiceCallback<ServiceResponse<List<PortalNotification>>> {
                override fun onResult(result: ServiceResponse<List<PortalNotification>>) {
                    if (result.isSuccessful) {
                        (result.result as? List<PortalNotification>)?.let {
                            GlobalScope.launch(Dispatchers.Main) {
                                val notificationType = Notification.Type.AREA

                                // Area items are matched and replaced by Type, while trip events
                                // use Group.
                                val itemsInDb = NotificationsRepo.getByType(notificationType)
                                val items = it.map { item ->
                                    val newItem = Notification(Notification.Type.AREA,
                                        item.notificationDate, item.translatedNotificationType)
                                    newItem.let {
                                        it.description = item.formattedNotificationTypeDescription
                                        // Inside singleOrNull, it is the stored item being
                                        // compared with newItem. The outer it, the new item, is
                                        // the one whose shouldBeShown is set.
                                        it.apply { itemsInDb.singleOrNull { it == newItem }?.let { shouldBeShown = it.shouldBeShown } }
                                    }
                                }

                                // Same replace order as the trip events: every stored AREA item is
                                // removed, then the fresh list is added, even when that list is
                                // empty.
                                NotificationsRepo.delete(itemsInDb).join()
                                NotificationsRepo.addAll(items).join()

                                notifications.value = NotificationsRepo.getAll()
                            }
                        }
                    }
                }
            })
    }

    private fun requestPoiNotifications() {
        // The six place-related push codes are fetched in one request and stored under Type.PLACE.
        val poiRelatedNotificationTypes = listOf(NotificationType.PLACE_ENTRY.code, NotificationType.PLACE_EXIT.code,
            NotificationType.DO_NOT_ENTER_PLACE.code, NotificationType.DO_NOT_EXIT_PLACE.code,
            NotificationType.MUST_LEAVE_BY_TIME_RANGE.code, NotificationType.ARRIVE_IN_GIVEN_TIME.code)
        PortalApiClient.getInstance().getPushNotifications(poiRelatedNotificationTypes, notificationLifetime,
            object : ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> {
                override fun onResult(result: ServiceResponse<ODataResponse<NotificationDetails>>) {
                    if (result.isSuccessful) {
                        (result.result as? ODataResponse<NotificationDetails>)?.let {
                            GlobalScope.launch(Dispatchers.Main) {
                                val notificationType = Notification.Type.PLACE

                                val itemsInDb = NotificationsRepo.getByType(notificationType)
                                // fromPushNotification can return null; those entries are dropped
                                // by filterNotNull.
                                val items = it.dataList.map { item ->
                                    val newItem = Notification.fromPushNotification(item.id, item.notificationType,
                                        item.dateTimeCreated, item.translatedNotificationType, item.formattedNotificationTypeDescription)
                                    newItem?.apply {
                                        val dbItem = itemsInDb.singleOrNull { it == newItem }
                                        dbItem?.let { shouldBeShown = it.shouldBeShown }
                                    }
                                }.filterNotNull()

                                // Unlike the trip and area paths, stored PLACE items are not
                                // deleted first. Fresh items are added to whatever the repository
                                // already holds.
                                NotificationsRepo.addAll(items).join()

                                notifications.value = NotificationsRepo.getAll()
                            }
                        }
                    }
                }
            })
    }

    private fun requestGroupMessages() {
        // Only the group-message code is requested, so this path and the place path never ask for
        // the same codes.
        val groupNotificationTypes = listOf(NotificationType.GROUP_MESSAGE.code)
        PortalApiClient.getInstance().getPushNotifications(groupNotificationTypes, notificationLifetime,
            object : ServiceCallback<ServiceResponse<ODataResponse<NotificationDetails>>> {
                override fun onResult(result: ServiceResponse<ODataResponse<NotificationDetails>>) {
                    if (result.isSuccessful) {
                        (result.result as? ODataResponse<NotificationDetails>)?.let {
                            GlobalScope.launch(Dispatchers.Main) {
                                val notificationType = Notification.Type.GROUP_MESSAGE

                                val itemsInDb = NotificationsRepo.getByType(notificationType)
                                val items = it.dataList.map { item ->
                                    val newItem = Notification.fromPushNotification(item.id, item.notificationType,
                                        item.dateTimeCreated, item.translatedNotificationType, item.formattedNotificationTypeDescription)
                                    newItem?.apply {
                                        val dbItem = itemsInDb.singleOrNull { it == newItem }
                                        dbItem?.let { shouldBeShown = it.shouldBeShown }
                                    }
                                }.filterNotNull()

                                // As with places, the fresh items are added without deleting the
                                // stored GROUP_MESSAGE items first. The list is then republished
                                // in full.
                                NotificationsRepo.addAll(items).join()

                                notifications.value = NotificationsRepo.getAll()
                            }
                        }
                    }
                }
            })
    }
}
