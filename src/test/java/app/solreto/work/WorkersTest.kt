/*
 * Runs RefreshWorker and FilterUpdateWorker directly against the app. Each runs first before
 * web.start(), so every fetch fails, and again after. Offline each must return retry; once the
 * content is served each returns success, and the app state reflects the run.
 */
package app.solreto.work

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import app.solreto.SolretoApp
import app.solreto.Web
import app.solreto.adblock.AdBlocker
import app.solreto.data.NewsRepositoryTest.Companion.G
import app.solreto.data.NewsRepositoryTest.Companion.item
import app.solreto.data.NewsRepositoryTest.Companion.rss
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WorkersTest {
    @get:Rule val web = Web()
    private val app = ApplicationProvider.getApplicationContext<SolretoApp>()

    /**
     * startWork().get() blocks until the worker's future completes and returns its Result.
     */
    private inline fun <reified W : ListenableWorker> work(): Result =
        TestListenableWorkerBuilder<W>(app).build().startWork().get()

    @Test
    fun refreshWorkerRetriesWhileOfflineThenSucceeds() {
        web.put("news.google.com/rss/index.xml", rss(item("Uno", "${G}A")))
        assertEquals(Result.retry(), work<RefreshWorker>())
        web.start()
        assertEquals(Result.success(), work<RefreshWorker>())
        // The repository then holds exactly the one served story.
        assertEquals(listOf("Uno"), app.repository.state.value.stories.map { it.title })
    }

    @Test
    fun filterUpdateWorkerRetriesWhileOfflineThenSucceeds() {
        // Each list in AdBlocker.LISTS is served at its own host and path, as 60 rules naming its
        // file.
        for (l in AdBlocker.LISTS) URI(l.url).let { web.put(it.host + it.path, "||ads-${l.file}.example^\n".repeat(60)) }
        assertEquals(Result.retry(), work<FilterUpdateWorker>())
        web.start()
        assertEquals(Result.success(), work<FilterUpdateWorker>())
        // The filter status message confirms the update.
        assertEquals("Filtri aggiornati", app.adBlocker.status.value.message)
    }
}
