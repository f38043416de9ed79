/*
 * Runs RemindersAlgorithm as WorkManager periodic background work every 15 minutes. enqueueNewWork
 * registers the request from createRequest as unique work, and each run reports success once the
 * algorithm returns.
 */
package com.evsafen.android.services

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.evsafen.android.reminders.RemindersAlgorithm
import java.util.concurrent.TimeUnit

class RemindersWorker(appContext: Context, workerParameters: WorkerParameters) : Worker(appContext, workerParameters) {

    override fun doWork(): Result {
        RemindersAlgorithm.run()

        return Result.success()
    }

    companion object Initializer {
        fun createRequest(): PeriodicWorkRequest {
            return PeriodicWorkRequestBuilder<RemindersWorker>(15L, TimeUnit.MINUTES).build()
        }

        /**
         * Inside the companion, this is the Initializer object, so the unique work name is
         * "Initializer"; KEEP leaves an already scheduled run in place instead of replacing it.
         */
        fun enqueueNewWork() =
            WorkManager.getInstance().enqueueUniquePeriodicWork(this::class.java.simpleName, ExistingPeriodicWorkPolicy.KEEP, createRequest())
    }
}
