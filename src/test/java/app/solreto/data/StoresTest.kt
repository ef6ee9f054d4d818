/*
 * Checks the settings and read-story stores against their SharedPreferences files: SettingsStore
 * must repair a saved section order and theme when loading, and ReadStore must cap its id set and
 * persist it.
 */
package app.solreto.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.solreto.SolretoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoresTest {
    private val app = ApplicationProvider.getApplicationContext<SolretoApp>()

    @Test
    fun settingsLoadRepairsSectionOrderAndTheme() {
        val prefs = app.getSharedPreferences("settings", 0)
        for ((saved, theme) in listOf("DARK" to ThemeMode.DARK, "viola" to ThemeMode.SYSTEM)) {
            // The unknown id gone is dropped, known ids keep their saved order at the front, and
            // missing sections follow in FeedSources order. An unknown theme name falls back to
            // SYSTEM.
            prefs.edit().putString("order", "world,gone,top").putString("theme", saved).commit()
            val s = SettingsStore(app).state.value
            assertEquals(listOf("world", "top") + FeedSources.sections.map { it.id }.filter { it != "world" && it != "top" }, s.sectionOrder)
            assertEquals(theme, s.theme)
        }
    }

    @Test
    fun readStoreKeepsTheLast2000AfterThe3001stId() {
        // 2999 saved ids plus a make 3000, and marking s1 again adds nothing. The 3001st id, b,
        // trims the set to 2000 that still hold the newest ids a and b.
        app.getSharedPreferences("read", 0).edit().putStringSet("ids", (1..2999).map { "s$it" }.toSet()).commit()
        val read = ReadStore(app)
        read.markRead("a")
        read.markRead("s1")
        assertEquals(3000, read.ids.value.size)
        read.markRead("b")
        assertEquals(2000, read.ids.value.size)
        assertTrue(read.ids.value.containsAll(listOf("a", "b")))
        // A fresh store reads the trimmed set back from preferences.
        assertEquals(read.ids.value, ReadStore(app).ids.value)
    }
}
