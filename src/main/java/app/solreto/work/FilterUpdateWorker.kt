/*
 * Runs the app's ad-blocker update as background work, reporting success or asking WorkManager to
 * retry.
 */
package app.solreto.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.solreto.SolretoApp

class FilterUpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Throws ClassCastException unless the application class is SolretoApp.
        val app = applicationContext as SolretoApp
        val ok = app.adBlocker.update()
        return if (ok) Result.success() else Result.retry()
    }
}
