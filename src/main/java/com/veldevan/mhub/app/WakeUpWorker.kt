/*
 * Periodic WorkManager job that logs its tags and asks the manager to run the record-trip service,
 * returning success whenever that call returns without throwing.
 */
package com.veldevan.mhub.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import timber.log.Timber

class WakeUpWorker(
        private val appContext: Context,
        private val workerParams: WorkerParameters) :
        Worker(appContext, workerParams) {
    override fun doWork(): Result {
        Timber.i("Check if RecordTripService is running ${workerParams.tags}")
        SCPSmartDriveManager.getInstance(appContext).runRecordTripService()

        // Indicate whether the work finished successfully with the Result
        return Result.success()
    }
}
