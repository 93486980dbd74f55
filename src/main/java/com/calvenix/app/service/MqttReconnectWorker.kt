/*
 * Reconnects the shared MQTT client in the background through WorkManager. schedule enqueues a
 * single unique one-time request under WORK_NAME with KEEP, so calling it again while a request is
 * pending leaves the existing request in place. The request waits for a connected network. doWork
 * succeeds when the client is already connected or reconnect succeeds, and otherwise retries with
 * exponential backoff until its attempt limit. cancel removes the pending unique work.
 */
package com.calvenix.app.service

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.network.ConnectionState

import java.util.concurrent.TimeUnit

class MqttReconnectWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * An exception from reconnect is treated like an unsuccessful outcome. runAttemptCount starts
     * at 0, so runs 0 to 9 ask for a retry and run 10 gives up. The waits between retries start at
     * 15 seconds and double, giving 15, 30 and then 60 seconds.
     */
    override suspend fun doWork(): Result {
        val mqttClient = AndroidMqttClient.shared

        if (mqttClient.connectionState.value == ConnectionState.CONNECTED) {
            return Result.success()
        }

        val outcome = try {
            mqttClient.reconnect()
        } catch (e: Exception) {
            null
        }

        return if (outcome?.isSuccess == true) {
            Result.success()
        } else {
            if (runAttemptCount < 10) Result.retry() else Result.failure()
        }
    }

    companion object {
        const val WORK_NAME = "mqtt_reconnect"

        /**
         * The network constraint delays each run until a connected network exists, so no attempt
         * is spent while offline.
         */
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequestBuilder<MqttReconnectWorker>()
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
