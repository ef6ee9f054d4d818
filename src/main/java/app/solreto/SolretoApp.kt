package app.solreto

import android.app.Application
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.solreto.adblock.AdBlocker
import app.solreto.data.GoogleNewsResolver
import app.solreto.data.Http
import app.solreto.data.NewsRepository
import app.solreto.data.ReadStore
import app.solreto.data.SettingsStore
import app.solreto.work.FilterUpdateWorker
import app.solreto.work.RefreshWorker
import java.util.concurrent.TimeUnit

/**
 * Punto de entrada. Aquí se crean las piezas compartidas una sola vez
 * (inyección de dependencias a mano).
 */
class SolretoApp : Application(), Configuration.Provider {

    /** WorkManager initialises on demand from this (no startup provider in the manifest). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Assigned only in onCreate; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var settings: SettingsStore
        private set
    lateinit var readStore: ReadStore
        private set
    lateinit var resolver: GoogleNewsResolver
        private set
    lateinit var repository: NewsRepository
        private set
    lateinit var adBlocker: AdBlocker
        private set

    override fun onCreate() {
        super.onCreate()
        // El cliente HTTP se inicializa con el directorio de caché antes
        // que el resto de piezas.
        Http.init(cacheDir)

        settings = SettingsStore(this)
        readStore = ReadStore(this)
        resolver = GoogleNewsResolver(this)
        // Built after settings and resolver because it takes both; moving it earlier would read
        // unset lateinit properties and throw.
        repository = NewsRepository(this, settings, resolver)
        // Started here, so the blocker begins work at process start rather than on first use.
        adBlocker = AdBlocker(this).also { it.start() }

        scheduleWork()
    }

    /**
     * Called on every process start. Unique names with KEEP leave an existing schedule untouched,
     * so launches never restart the hourly or weekly period.
     */
    private fun scheduleWork() {
        val wm = WorkManager.getInstance(this)

        // Refresco del "periódico" cada hora, con red y batería no baja.
        wm.enqueueUniquePeriodicWork(
            "refresh-news",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RefreshWorker>(1, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .build()
        )

        // Actualización semanal de las listas de filtros, solo en redes
        // sin medición y con un día de retraso inicial.
        wm.enqueueUniquePeriodicWork(
            "update-filters",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<FilterUpdateWorker>(7, TimeUnit.DAYS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.UNMETERED)
                        .build()
                )
                .setInitialDelay(1, TimeUnit.DAYS)
                .build()
        )
    }
}
