/*
 * Runs archive sync for one owner in the background. enqueue schedules a one-time job that needs a
 * network connection. doWork passes the owner to the repository's syncPending and retries on a
 * false result or on any exception other than cancellation.
 */
package com.branovio.xuanji.core.storage

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.branovio.xuanji.core.app.AppGraph
import java.util.concurrent.CancellationException

class ArchiveSyncWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork() = try {
        // The owner can be null if the input data lacks it.
        if (AppGraph.repository.syncPending(inputData.getString(OWNER))) Result.success() else Result.retry()
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so a stopped worker is not turned into a retry.
        throw cancelled
    } catch (_: Exception) {
        Result.retry()
    }

    companion object {
        private const val OWNER = "owner"

        fun enqueue(context: Context, owner: String) {
            if (!owner.startsWith("user:")) return // Only user-owned archives are synced.
            val request = OneTimeWorkRequestBuilder<ArchiveSyncWorker>()
                .setInputData(workDataOf(OWNER to owner))
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // There is one chain per owner. A new request waits behind pending work, or replaces
            // it if that work failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "branovio-archive-sync:$owner", ExistingWorkPolicy.APPEND_OR_REPLACE, request
            )
        }
    }
}
