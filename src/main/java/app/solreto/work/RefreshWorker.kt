/*
 * Background job that refreshes the app repository and reports the outcome to WorkManager.
 */
package app.solreto.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.solreto.SolretoApp

class RefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as SolretoApp
        app.repository.refresh()
        // The outcome comes from the repository state after the refresh; a non-null error requests
        // a retry.
        return if (app.repository.state.value.error == null) Result.success() else Result.retry()
    }
}
