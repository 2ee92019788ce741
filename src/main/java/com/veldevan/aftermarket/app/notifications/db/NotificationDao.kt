/*
 * Room queries over the notification table. Reads come newest first, sorted by the stored dateTime
 * text, and filters or deletes take one type or a set, bound as integer codes through Converters.
 * Calls are synchronous, so by default Room rejects them on the main thread.
 */
package com.veldevan.aftermarket.app.notifications.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veldevan.aftermarket.app.notifications.model.Notification

@Dao
interface NotificationDao {
    @Query("SELECT * FROM notification ORDER BY dateTime DESC")
    fun getAll(): MutableList<Notification>

    @Query("SELECT * FROM notification WHERE type=:type ORDER BY dateTime DESC")
    fun getByType(type: Notification.Type): MutableList<Notification>

    @Query("SELECT * FROM notification WHERE type IN (:types) ORDER BY dateTime DESC")
    fun getByType(types: Array<Notification.Type>): MutableList<Notification>

    /**
     * This insert has no conflict strategy, so Room aborts and throws when the id already exists;
     * insertAll replaces that row instead.
     */
    @Insert
    fun insert(notification: Notification)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg notifications: Notification)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(notifications: MutableList<Notification>)

    @Delete
    fun delete(notifications: MutableList<Notification>)

    @Delete
    fun delete(notification: Notification)

    @Query("DELETE FROM notification WHERE type=:type")
    fun deleteByType(type: Notification.Type)

    @Query("DELETE FROM notification WHERE type IN (:types)")
    fun deleteByType(types: Array<Notification.Type>)
}
