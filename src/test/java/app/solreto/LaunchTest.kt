package app.solreto

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val web = Web()
    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun startRefreshesShowsTabsAndSchedulesWork() {
        web.copy()
        web.start()
        val first = ActivityScenario.launch(MainActivity::class.java)
        val maltempo = { ui.onAllNodesWithText("Maltempo", substring = true).fetchSemanticsNodes().isNotEmpty() }
        ui.waitUntil(30_000, maltempo)
        for (tab in listOf("Home", "Italia", "Mondo", "Roma", "Sezioni")) ui.onAllNodesWithText(tab)[0].assertIsDisplayed()
        val wm = WorkManager.getInstance(ApplicationProvider.getApplicationContext<SolretoApp>())
        assertEquals(1, wm.getWorkInfosForUniqueWork("refresh-news").get().size)
        assertEquals(1, wm.getWorkInfosForUniqueWork("update-filters").get().size)

        // Next start with the stand-in gone: the stories cached by this run show at once.
        val app = ApplicationProvider.getApplicationContext<SolretoApp>()
        ui.waitUntil(10_000) { File(app.filesDir, "stories.json").exists() }
        first.close()
        web.stop()
        app.onCreate()
        ActivityScenario.launch(MainActivity::class.java)
        ui.waitUntil(5_000, maltempo)
    }
}
