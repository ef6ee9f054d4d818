/*
 * Drives MainActivity under Robolectric with an empty Compose rule against feeds served by Web,
 * covering the home front page, a section tab, an opened section and the sections list. Top-level
 * helpers build RSS items dated relative to now, register a fixed set of feeds, and launch the
 * activity, waiting for the repository's first refresh. Tests find nodes by their Italian UI text
 * and compare vertical positions to check order.
 */
package app.solreto.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.solreto.MainActivity
import app.solreto.SolretoApp
import app.solreto.Web
import app.solreto.domain.Clustering
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A Google News link for [title], so the same title in two feeds is one story. */
internal fun gn(title: String) = "https://news.google.com/rss/articles/${title.replace(' ', '_')}"

/** An RSS item published [min] minutes ago; [also] adds a related article from that source. */
internal fun item(title: String, min: Long = 60, link: String = gn(title), source: String = "Redazione", also: String? = null) =
    "<item><title>$title</title><link>$link</link><source>$source</source><pubDate>" +
        DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(min)) +
        "</pubDate><description><![CDATA[${also?.let { "<li><a href=\"${gn("$title $it")}\">$title</a><font>$it</font></li>" }.orEmpty()}]]></description></item>"

internal fun rss(vararg items: String) = "<?xml version=\"1.0\"?><rss><channel>${items.joinToString("")}</channel></rss>"

/** Feeds: top 6 (Top 1 from ANSA + Il Post), Italia 5 (Top 2 among them) + 2 direct, Mondo 3, Economia 2. */
internal fun Web.news() {
    val g = "news.google.com/rss"
    // Top 1 is five minutes old and Top n is 10n minutes old, so dates agree with feed position.
    put("$g/index.xml", rss(item("Top 1", 5, source = "ANSA", also = "Il Post"), *(2..6).map { item("Top $it", 10L * it) }.toTypedArray()))
    // Top 2 also appears in NATION, so it ranks in Italia too; the two direct feeds add Cronaca
    // vecchia and Post recente to Italia only.
    put("$g/headlines/section/topic/NATION", rss(item("Italia 1", 300), item("Top 2", 20), item("Italia 2"), item("Italia 3"), item("Italia 4")))
    put("$g/headlines/section/topic/WORLD", rss(item("Mondo 1"), item("Mondo 2"), item("Mondo 3")))
    put("$g/headlines/section/topic/BUSINESS", rss(item("Economia 1"), item("Economia 2")))
    put("www.ansa.it/sito/notizie/cronaca/cronaca_rss.xml", rss(item("Cronaca vecchia", 120, "https://www.ansa.it/c")))
    put("www.ilpost.it/italia/feed/index.xml", rss(item("Post recente", 60, "https://www.ilpost.it/p")))
}

/** Serves [Web.news] (plus what the caller wrote), runs [before] on the app, starts MainActivity, waits for the first refresh. */
internal fun ComposeTestRule.launch(web: Web, before: SolretoApp.() -> Unit = {}): SolretoApp {
    // The feeds are registered before start, and before runs ahead of the launch, so settings
    // changes apply to the first refresh.
    web.news()
    web.start()
    val app = ApplicationProvider.getApplicationContext<SolretoApp>().apply(before)
    ActivityScenario.launch(MainActivity::class.java)
    // updatedAt turns positive only once a refresh has finished.
    waitUntil(30_000) { app.repository.state.value.updatedAt > 0 }
    waitForIdle()
    return app
}

/**
 * Unlike onNodeWithText, returns false instead of failing when nothing matches.
 */
internal fun ComposeTestRule.has(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/**
 * Top edge in root coordinates, used to compare on-screen order.
 */
internal fun ComposeTestRule.top(text: String) = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

/** A bottom-bar tab. */
internal fun ComposeTestRule.tab(label: String): SemanticsNodeInteraction = onNode(hasText(label) and isSelectable())

/** Tall screen: every list item is composed, so a missing title means a missing story. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h4000dp")
class FeedScreensTest {
    @get:Rule val web = Web()
    @get:Rule val ui = createEmptyComposeRule()

    @Test
    fun homeFrontPage() {
        val app = ui.launch(web)
        val date = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.ITALIAN)).uppercase(Locale.ROOT)
        ui.onNodeWithText("PRIMA PAGINA · $date").assertIsDisplayed()
        // Home shows five Top stories, the two Economia stories, and three Mondo and Italia
        // stories, each once. Top 2 is not repeated under Italia, which shows Italia 1 to 3 and
        // cuts Italia 4.
        for (t in (1..5).map { "Top $it" } + (1..3).map { "Italia $it" } + (1..3).map { "Mondo $it" } + listOf("Economia 1", "Economia 2")) {
            ui.onAllNodesWithText(t).assertCountEquals(1)
        }
        assertEquals(listOf(false, false), listOf("Top 6", "Italia 4").map { ui.has(it) })
        // Only Top 1 has a related article from a second source, so exactly one card says "2
        // testate", placed between Top 1 and Top 2.
        ui.onAllNodesWithText("2 testate").assertCountEquals(1)
        assertTrue(ui.top("Top 1") < ui.top("2 testate") && ui.top("2 testate") < ui.top("Top 2"))

        ui.onNode(hasText("Top 3") and hasStateDescription("Già letta")).assertDoesNotExist()
        // Marking the story read, by the id storyId gives for its link, changes that card's state
        // description without a new refresh.
        app.readStore.markRead(Clustering.storyId(gn("Top 3")))
        ui.onNode(hasText("Top 3") and hasStateDescription("Già letta")).assertExists()
        ui.onNode(hasText("Top 4") and hasStateDescription("Già letta")).assertDoesNotExist()

        ui.onAllNodesWithText("Vedi tutto")[0].performClick() // Italia: a tab
        ui.tab("Italia").assertIsSelected()
        // Seven stories: five from NATION plus one from each direct feed.
        ui.onNodeWithText("7 NOTIZIE").assertExists()
        ui.tab("Home").performClick()
        ui.onAllNodesWithText("Vedi tutto")[2].performClick() // Economia: its own screen
        ui.onNodeWithText("2 NOTIZIE", substring = true).assertExists()
        ui.onNodeWithContentDescription("Indietro").assertExists()
        ui.tab("Sezioni").assertIsSelected()
    }

    @Test
    fun sectionTabByRankThenDateAndOpenedSectionWithBack() {
        ui.launch(web)
        ui.tab("Italia").performClick()
        ui.onNodeWithText("7 NOTIZIE").assertIsDisplayed()
        // Italia 1 leads although it is 300 minutes old, because rank comes before date. The
        // direct items share the last rank, so the newer Post recente precedes Cronaca vecchia.
        val order = listOf("Italia 1", "Top 2", "Italia 2", "Italia 3", "Italia 4", "Post recente", "Cronaca vecchia")
        val ys = order.map { ui.top(it) }
        assertEquals(ys.sorted(), ys)
        // A tab screen has no back button.
        ui.onNodeWithContentDescription("Indietro").assertDoesNotExist()

        ui.tab("Sezioni").performClick()
        ui.onNode(hasText("Economia") and hasClickAction()).performClick()
        // Opened from the list, the section shows its count and update time, and Indietro returns
        // to the list.
        ui.onNodeWithText("2 NOTIZIE · AGGIORNATO", substring = true).assertIsDisplayed()
        assertTrue(ui.top("Economia 1") < ui.top("Economia 2"))
        ui.onNodeWithContentDescription("Indietro").performClick()
        ui.onNodeWithText("Gestisci sezioni").assertIsDisplayed()
    }

    @Test
    fun allSectionsCountsAndManage() {
        // Hiding sport removes its row, while empty sections such as Roma and Salute are still
        // listed with 0.
        ui.launch(web) { settings.update { it.copy(hiddenSections = setOf("sport")) } }
        ui.tab("Sezioni").performClick()
        // Prima pagina counts all six top stories, although Home shows five.
        for ((label, n) in listOf("Prima pagina" to 6, "Italia" to 7, "Mondo" to 3, "Roma" to 0, "Economia" to 2, "Salute" to 0)) {
            ui.onNode(hasText(label) and hasText("$n notizie") and hasClickAction()).assertExists()
        }
        assertEquals(false, ui.has("Sport"))
        ui.onNodeWithText("Gestisci sezioni").performClick()
        ui.onNodeWithText("Impostazioni").assertIsDisplayed()
    }
}
