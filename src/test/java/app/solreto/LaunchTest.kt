/*
 * Runs the app end to end against locally served sample feeds. The first launch must show a story,
 * the five tabs and two unique background jobs with set constraints. A second launch, with the
 * server stopped, must show the cached stories quickly and keep them when a manual refresh fails.
 * The steps depend on order: the cache file must exist before the first activity closes, and the
 * application's onCreate is run again before the second launch.
 */
package app.solreto

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.NetworkType
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val web = Web()
    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun startRefreshesShowsTabsAndSchedulesWork() {
        // copy must come before start, because only hosts that exist when the server starts get a
        // certificate.
        web.copy()
        web.start()
        val first = ActivityScenario.launch(MainActivity::class.java)
        // This serves as the readiness check: any node whose text contains the word counts.
        val maltempo = { ui.onAllNodesWithText("Maltempo", substring = true).fetchSemanticsNodes().isNotEmpty() }
        ui.waitUntil(30_000, maltempo)
        for (tab in listOf("Home", "Italia", "Mondo", "Roma", "Sezioni")) ui.onAllNodesWithText(tab)[0].assertIsDisplayed()
        val wm = WorkManager.getInstance(ApplicationProvider.getApplicationContext<SolretoApp>())
        // single() also fails if the named job was enqueued more than once or not at all. The
        // refresh job needs a connected network and a battery that is not low. The filter job
        // needs an unmetered network and waits one day before its first run.
        val refresh = wm.getWorkInfosForUniqueWork("refresh-news").get().single()
        assertEquals(NetworkType.CONNECTED, refresh.constraints.requiredNetworkType)
        assertTrue(refresh.constraints.requiresBatteryNotLow())
        val filters = wm.getWorkInfosForUniqueWork("update-filters").get().single()
        assertEquals(NetworkType.UNMETERED, filters.constraints.requiredNetworkType)
        assertEquals(TimeUnit.DAYS.toMillis(1), filters.initialDelayMillis)

        // Next start with the stand-in gone: the stories cached by this run show at once.
        val app = ApplicationProvider.getApplicationContext<SolretoApp>()
        ui.waitUntil(10_000) { File(app.filesDir, "stories.json").exists() }
        first.close()
        web.stop()
        // Runs the application's start-up again on the same object while the cached stories.json
        // stays on disk.
        app.onCreate()
        ActivityScenario.launch(MainActivity::class.java)
        ui.waitUntil(5_000, maltempo)
        // A refresh that fails keeps them and shows the error banner.
        ui.onNodeWithContentDescription("Aggiorna").performClick()
        ui.waitUntil(30_000) { ui.onAllNodesWithText("Aggiornamento non riuscito", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Checked after the banner appears, so the banner and the cached stories must show
        // together.
        assertTrue(maltempo())
    }
}
