/*
 * Keeps notifications in a local database through a lazily created DAO, and each write runs as a
 * fire-and-forget GlobalScope coroutine, so callers get a Job back and writes have no guaranteed
 * order. Each insert launches a cleanup that drops notifications older than the configured
 * lifetime. Deleting a single notification also records its id in preferences, so a later addAll
 * skips it.
 */
package com.veldevan.aftermarket.app.notifications

import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.notifications.db.NotificationsDb
import com.veldevan.aftermarket.app.notifications.model.Notification
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.PrefUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.joda.time.DateTime

object NotificationsRepo {

    private val dao by lazy { NotificationsDb.instance.notificationDao() }
    private const val PREF_REMOVED = "PREF_REMOVED_NOTIFICATION_"

    fun addAll(notifications: List<Notification>) = GlobalScope.launch {
        // One the user removed is not stored again when the portal sends it again.
        dao.insertAll(notifications.filterNot { PrefUtil.getBoolean(PREF_REMOVED + it.id) }.toMutableList())
        cleanUp()
    }

    fun add(notification: Notification) = GlobalScope.launch {
        dao.insert(notification)
        cleanUp()
    }

    fun delete(notification: Notification) = GlobalScope.launch {
        PrefUtil.saveBoolean(PREF_REMOVED + notification.id, true)
        dao.delete(notification)
    }

    fun delete(notifications: List<Notification>) = GlobalScope.launch {
        // Unlike single delete, this records no removed flag, so these notifications can come back
        // through addAll.
        dao.delete(notifications.toMutableList())
    }

    fun deleteByType(type: Notification.Type) = GlobalScope.launch {
        dao.deleteByType(type)
    }

    fun deleteByGroup(group: Notification.Group) = GlobalScope.launch {
        // Maps the group to every enum Type whose group matches, then deletes all of them in one
        // DAO call.
        val types = Notification.Type.values().filter { it.group == group }.toTypedArray()
        dao.deleteByType(types)
    }

    /**
     * The query runs in a GlobalScope async block on its default dispatcher, and the caller
     * suspends until it finishes.
     */
    suspend fun getAll() = GlobalScope.async { dao.getAll() }.await()

    suspend fun getByType(type: Notification.Type) = GlobalScope.async { dao.getByType(type) }.await()

    suspend fun getByGroup(group: Notification.Group) = GlobalScope.async {
        val types = Notification.Type.values().filter { it.group == group }.toTypedArray()
        dao.getByType(types)
    }.await()

    // Removes notifications older than the configured lifetime (in days).
    private fun cleanUp() = GlobalScope.launch {
        val configuration = ConfigurationHelper.getInstance(MyApplication.getInstance())
        // With a lifetime of 30, anything dated before now minus 30 days is deleted.
        val oldThreshold = DateTime.now().minusDays(configuration.notificationLifetime)
        val oldNotifications = getAll().filter { it.dateTime.isBefore(oldThreshold) }
        delete(oldNotifications)
    }
}
