/*
 * Drives the settings screen through the app started by ui.launch(web), with one test per section:
 * city, sections, reading, theme, feeds, hidden sources and about. After each change, settings()
 * compares the live settings with a fresh SettingsStore. Where the change affects content,
 * refreshed waits for the repository to publish matching stories before the test returns to Home
 * or a tab to look. The tall window qualifier lets long screens fit without scrolling. Native
 * graphics mode lets the theme test read real pixels.
 */
package app.solreto.ui

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.solreto.SolretoApp
import app.solreto.Web
import app.solreto.data.AppSettings
import app.solreto.data.SettingsStore
import app.solreto.data.ThemeMode
import app.solreto.model.Story
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Each change is checked on screen, in app.settings and as the next start reads it back. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h4000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    @get:Rule val web = Web()
    /**
     * An empty rule: ui.launch starts the activity itself.
     */
    @get:Rule val ui = createEmptyComposeRule()

    /**
     * Set by open, or by the direct launch call in hiddenSources.
     */
    private lateinit var app: SolretoApp

    private fun open() {
        app = ui.launch(web)
        // The first match is taken, because more than one node can carry the "Impostazioni"
        // description.
        ui.onAllNodesWithContentDescription("Impostazioni")[0].performClick()
    }

    private fun back() = ui.onNodeWithContentDescription("Indietro").performClick()

    /** Current settings and the ones a new SettingsStore (the next start) loads, which must agree. */
    private fun settings(): AppSettings = app.settings.state.value.also { assertEquals(it, SettingsStore(app).state.value) }

    /** Waits for a refresh to publish stories that pass [check] (which the old ones fail). */
    private fun refreshed(check: (List<Story>) -> Boolean) {
        // The 30 s wait covers a full refresh. waitForIdle then lets the UI recompose, so the next
        // assertions see the new stories.
        ui.waitUntil(30_000) { check(app.repository.state.value.stories) }
        ui.waitForIdle()
    }

    /**
     * Picks the switch whose parent node also carries the row's text.
     */
    private fun switchOf(row: String) = ui.onNode(isToggleable() and hasParent(hasText(row)))

    @Test
    fun city() {
        // The local section for a city is fetched from geo/<city>, so only Milano's feed is served
        // here.
        web.put("news.google.com/rss/headlines/section/geo/Milano", rss(item("Milano 1")))
        open()
        val field = ui.onNode(hasSetTextAction())
        // " Roma  " trims to the current city Roma, and a blank entry trims to nothing; Save stays
        // disabled for both.
        for (same in listOf(" Roma  ", "   ")) {
            field.performTextReplacement(same)
            ui.onNodeWithText("Salva").assertIsNotEnabled()
        }
        // Surrounding spaces are trimmed, so "Milano" is stored.
        field.performTextReplacement("  Milano ")
        ui.onNodeWithText("Salva").assertIsEnabled().performClick()
        assertEquals("Milano", settings().city)
        // The new city's story must carry the "local" rank.
        refreshed { s -> s.any { it.title == "Milano 1" && "local" in it.ranks } }
        back()
        // The local tab is now named after the city, and Roma appears nowhere.
        assertFalse(ui.has("Roma"))
        ui.tab("Milano").performClick()
        ui.onNodeWithText("Milano 1").assertIsDisplayed()
    }

    @Test
    fun sectionsMoveAndShow() {
        open()
        // The first section cannot move up and the last, Spettacoli, cannot move down.
        ui.onNodeWithContentDescription("Sposta su Prima pagina").assertIsNotEnabled()
        ui.onNodeWithContentDescription("Sposta giù Spettacoli").assertIsNotEnabled()
        // Moving Prima pagina down swaps it with Italia, so Italia is now first and cannot move
        // up.
        ui.onNodeWithContentDescription("Sposta giù Prima pagina").performClick()
        ui.onNodeWithContentDescription("Sposta su Italia").assertIsNotEnabled()
        ui.onNodeWithContentDescription("Sposta su Prima pagina").assertIsEnabled()
        ui.onAllNodes(isToggleable())[4].assertIsOn().performClick() // Economia, now 5th
        ui.onAllNodes(isToggleable())[4].assertIsOff()
        val s = settings()
        // sectionOrder holds section keys, not labels: italy now leads and top is second.
        assertEquals(listOf("italy", "top", "world", "local", "business"), s.sectionOrder.take(5))
        assertEquals(setOf("business"), s.hiddenSections)
        back()
        // Italia now leads the home page and Prima pagina gets a header; Economia is gone.
        assertTrue(ui.top("Italia 1") < ui.top("Prima pagina") && ui.top("Prima pagina") < ui.top("Top 1"))
        assertFalse(ui.has("Economia 1"))
        ui.onNodeWithContentDescription("Aggiorna").performClick()
        // After a refresh no story keeps a business rank.
        refreshed { s -> s.none { "business" in it.ranks } }
        ui.tab("Sezioni").performClick()
        assertFalse(ui.has("Economia"))
        // In the Sezioni tab, "7 notizie" is expected above Prima pagina.
        assertTrue(ui.top("7 notizie") < ui.top("Prima pagina"))
    }

    @Test
    fun readerFirstAndTextSize() {
        open()
        // Reader-first starts on.
        switchOf("Apri in modalità lettura").assertIsOn().performClick()
        switchOf("Apri in modalità lettura").assertIsOff()
        ui.onNodeWithText("100%").assertIsDisplayed()
        // Height of the "Aa" preview, which grows with the text scale.
        fun preview() = ui.onNodeWithText("Aa").fetchSemanticsNode().size.height
        val h = preview()
        // The slider is set to 1.27 and the stored scale is 1.3, shown as "130%": the value lands
        // on a tenth.
        ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1.27f) }
        ui.onNodeWithText("130%").assertIsDisplayed()
        assertTrue(preview() > h)
        val s = settings()
        assertFalse(s.openReaderFirst)
        assertEquals(1.3f, s.textScale)
    }

    @Test
    fun theme() {
        open()
        // Luminance of the pixel at (5, 5) in a capture of the whole root.
        fun lum() = ui.onRoot().captureToImage().toPixelMap()[5, 5].luminance()
        // Sistema is the default. Its capture must equal the one for Chiaro, so the system theme
        // resolves to light here.
        ui.onNodeWithText("Sistema").assertIsSelected()
        val light = lum()
        ui.onNodeWithText("Scuro").performClick()
        ui.onNodeWithText("Scuro").assertIsSelected()
        assertEquals(ThemeMode.DARK, settings().theme)
        assertTrue(lum() < light)
        ui.onNodeWithText("Chiaro").performClick()
        assertEquals(ThemeMode.LIGHT, settings().theme)
        assertEquals(light, lum())
    }

    @Test
    fun feeds() {
        // A direct feed outside Google News, disabled below under the id sky_top.
        web.put("tg24.sky.it/rss/tg24.xml", rss(item("Sky 1", link = "https://tg24.sky.it/1")))
        open()
        assertTrue(app.repository.state.value.stories.any { it.title == "Sky 1" })
        assertFalse(ui.has("Sky TG24"))
        // All 22 feeds start active; turning one off leaves 21 of 22.
        ui.onNodeWithText("22 di 22 fonti attive").performClick()
        switchOf("Sky TG24").assertIsOn().performClick()
        switchOf("Sky TG24").assertIsOff()
        ui.onNodeWithText("21 di 22 fonti attive").assertIsDisplayed()
        assertEquals(setOf("sky_top"), settings().disabledFeeds)
        ui.onNodeWithText("Aggiorna ora").performClick()
        // A refresh after disabling drops the feed's story.
        refreshed { s -> s.none { it.title == "Sky 1" } }
        ui.onNodeWithText("21 di 22 fonti attive").performClick()
        // A disabled feed's switch is not listed again when the list is reopened.
        assertFalse(ui.has("Sky TG24"))
    }

    @Test
    fun hiddenSources() {
        // The block sets both sources hidden on the app. Top 1, whose two sources these are, is
        // then absent from Home.
        app = ui.launch(web) { settings.update { it.copy(hiddenSources = setOf("Il Post", "ANSA")) } }
        assertFalse(ui.has("Top 1")) // its two sources are hidden
        ui.onAllNodesWithContentDescription("Impostazioni")[0].performClick()
        // The set was built with Il Post first, yet ANSA is expected above it in the list.
        assertTrue(ui.top("ANSA") < ui.top("Il Post"))
        ui.onNodeWithContentDescription("Mostra di nuovo Il Post").performClick()
        assertFalse(ui.has("Il Post"))
        assertEquals(setOf("ANSA"), settings().hiddenSources)
        back()
        // Top 1 returns once one of its sources is visible again.
        ui.onNodeWithText("Top 1").assertIsDisplayed()
        ui.onAllNodesWithContentDescription("Impostazioni")[0].performClick()
        ui.onNodeWithContentDescription("Mostra di nuovo ANSA").performClick()
        // The empty list shows a placeholder text.
        ui.onNodeWithText("Nessuna testata nascosta").assertIsDisplayed()
        assertEquals(emptySet<String>(), settings().hiddenSources)
    }

    @Test
    fun aboutRefreshVersionAndShowcase() {
        open()
        // Registered after launch, so only the manual refresh can pick up this headline.
        web.put("news.google.com/rss/index.xml", rss(item("Ultim'ora")))
        ui.onNodeWithText("Aggiorna ora").performClick()
        refreshed { s -> s.any { it.title == "Ultim'ora" } }
        // A long press on the version opens the component showcase.
        ui.onNodeWithText("Solreto 1.0").assertIsDisplayed().performTouchInput { longClick() }
        ui.onNodeWithText("Componenti").assertIsDisplayed()
    }

    @Test
    fun showcaseShowsKitAndGoesBack() {
        open()
        ui.onNodeWithText("Solreto 1.0").performTouchInput { longClick() }
        // Tapping "Due" selects it.
        ui.onNodeWithText("Due").performClick().assertIsSelected()
        switchOf("Interruttore").assertIsOn().performClick()
        switchOf("Interruttore").assertIsOff()
        for (t in listOf("Pulsanti", "Pieno", "Tonale", "Testo", "Campo")) ui.onNodeWithText(t).assertIsDisplayed()
        back()
        ui.onNodeWithText("Impostazioni").assertIsDisplayed()
        // After Back, nothing labelled "Componenti" remains, so the showcase is closed.
        assertEquals(0, ui.onAllNodesWithText("Componenti").fetchSemanticsNodes().size)
    }
}
