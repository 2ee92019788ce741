/*
 * Room database holding only the Notification table, with Converters registered for its DateTime
 * and Type columns. One instance is built lazily, from the application context, on the first read
 * of instance and reused afterwards.
 */
package com.veldevan.aftermarket.app.notifications.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.notifications.model.Notification

@Database(entities = arrayOf(Notification::class), version = 7)
@TypeConverters(Converters::class)
abstract class NotificationsDb : RoomDatabase() {
    abstract fun notificationDao(): NotificationDao

    companion object {
        private const val DB_NAME = "notifications.db"
        val instance: NotificationsDb by lazy {
            Room.databaseBuilder(MyApplication.getInstance(), NotificationsDb::class.java, DB_NAME)
                    .build()
        }
    }
}
