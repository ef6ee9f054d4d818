/*
 * Tests the app's ad blocker through its public calls and the settings screen. The first test
 * covers blocking and element-hiding CSS from the bundled lists. The second covers a manual update
 * through settings with some downloads rejected and then all accepted. The third covers an update
 * where every download fails. All three share the application's blocker and its files directory,
 * and each awaits awaitEngine before querying it.
 */
package app.solreto.adblock

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.solreto.MainActivity
import app.solreto.SolretoApp
import app.solreto.Web
import java.io.File
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AdBlockerTest {
    @get:Rule val web = Web()
    @get:Rule val ui = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SolretoApp>()
    /**
     * Seventy "!" comment lines make a body long enough to be accepted as a list. The tests that
     * want a download or saved copy rejected leave this padding out.
     */
    private val pad = "! padding line\n".repeat(70)

    @Test
    fun bundledEngineBlocksAndHides() {
        val ab = app.adBlocker
        runBlocking { ab.awaitEngine() }
        // Each triple holds a request URL, a page URL (null for none) and the expected result, and
        // the failure message shows both URLs. Where the same request appears with two pages, the
        // outcome must depend on the page.
        for ((url, page, blocked) in listOf(
            Triple("https://a.z.moatads.com/p.js", null, true), // hosts list
            Triple("https://cdn.teads.tv/", null, true),
            Triple("https://securepubads.g.doubleclick.net/gpt.js", null, true), // ||domain^
            Triple("https://scorecardresearch.com/b.js", null, true),
            Triple("https://cdn.taboola.com/t.js", "https://www.example.com/", true), // $third-party
            Triple("https://cdn.taboola.com/t.js", "https://www.taboola.com/", false),
            Triple("https://www.google-analytics.com/analytics.js", "https://news.example.com/", true),
            Triple("https://www.google-analytics.com/analytics.js", "https://www.example.org/", false), // @@ domain=
            Triple("https://tpc.googlesyndication.com/safeframe/1/c.html", "https://www.example.it/", true),
            Triple("https://tpc.googlesyndication.com/safeframe/1/c.html", "https://example.com/", false),
            Triple("https://ad.doubleclick.net/x", "https://www.example.net/", false), // $document
            Triple("https://example.com/news/1", null, false),
        )) assertEquals("$url <- $page", blocked, ab.shouldBlock(url, page))

        val generic = ab.genericCss()
        for (s in listOf(".ad-banner", ".adsbygoogle", "#ad-top", "div[id^=\"div-gpt-ad\"]", ".cookie-banner", "img[src*=\"/pixel.gif?\"]"))
            // The leading newline lets the first rule match as well. The exact match checks that
            // each selector is its own rule ending in display:none!important.
            assertTrue(s, "\n$generic".contains("\n$s{display:none!important}\n"))
        assertTrue(generic.endsWith("html,body{overflow-y:auto!important}\n"))
        // Reduces a page's specific CSS to its set of selectors (the text before the first brace)
        // plus whether it replaces the generic sheet. The "" in the expected sets is the empty
        // last line left by the trailing newline.
        fun css(url: String) = ab.specificCss(url).let { it.css.lines().map { l -> l.substringBefore('{') }.toSet() to it.replacesGeneric }
        assertEquals(setOf(".cookie-bar", ".privacy-overlay", ".adv-top", "div[data-adv]", ".ad-sidebar", "") to false, css("https://news.example.it/a"))
        // For example.com, the specific sheet replaces the generic one. It carries generic rules
        // such as .adsbygoogle and the html,body overflow rule, but drops the selectors excepted
        // there (.ad-banner, .cc-window).
        val (com, comReplaces) = css("https://example.com/") // #@# on generic selectors
        assertTrue(comReplaces && ".adsbygoogle" in com && ".ad-sidebar" in com && "html,body" in com)
        assertFalse(".ad-banner" in com || ".cc-window" in com)
        assertEquals(setOf(".preroll-adv", ".adv-top", ".cookie-bar", ".privacy-overlay", ".ad-sidebar", "", "html,body") to true, css("https://tv.example.it/")) // $generichide
        // With $elemhide, nothing is hidden and only the html,body overflow rule remains.
        assertEquals(setOf("", "html,body") to true, css("https://www.example.org/")) // $elemhide
    }

    @Test
    fun settingsButtonUpdatesFilters() {
        // Each list is served at its URL's host plus path. Each gets a padded body with its own
        // network rule and its own cosmetic rule. List 0 then also gets a .status file holding
        // 404, and list 1 is overwritten with a short body without padding.
        val paths = AdBlocker.LISTS.map { URI(it.url).run { host + path } }
        fun body(i: Int) = pad + "||fresh$i.test^\nfresh$i.test##.ad$i\n"
        paths.forEachIndexed { i, p -> web.put(p, body(i)) }
        web.put(paths[0] + ".status", "404")
        web.put(paths[1], "||fresh1.test^\n")
        web.start()
        ActivityScenario.launch(MainActivity::class.java)
        // Waits for the settings button, opens settings, then scrolls until the update button is
        // on screen so it can be clicked.
        ui.waitUntil(30_000) { ui.onAllNodesWithContentDescription("Impostazioni").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithContentDescription("Impostazioni").performClick()
        ui.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Aggiorna filtri"))
        val ab = app.adBlocker
        runBlocking { ab.awaitEngine() }
        // Before any update, the blocker still uses the bundled lists: fresh5 has no rules and the
        // generic sheet still holds .adsbygoogle.
        assertEquals("", ab.specificCss("https://fresh5.test/").css) // cached before the update
        assertTrue(".adsbygoogle" in ab.genericCss())

        // Taps the update button, waits for the given status, then checks that the screen shows
        // the current engine's rule counts.
        fun update(status: String) {
            ui.onNodeWithText("Aggiorna filtri").performClick()
            ui.waitUntil(30_000) { ui.onAllNodesWithText(status).fetchSemanticsNodes().isNotEmpty() }
            val e = ab.engine!!
            ui.onNodeWithText("${e.networkRuleCount} regole di rete, ${e.cosmeticRuleCount} cosmetiche").assertExists()
        }
        // Lists 0 and 1 keep their bundled copies. So the bundled taboola third-party rule still
        // applies and fresh1 is not blocked, while fresh2 and fresh5 rules from the downloads are
        // live.
        update("Aggiornate 4 liste su 6") // 404 and short body: bundled copies used
        assertTrue(ab.shouldBlock("https://fresh2.test/", null) && ab.shouldBlock("https://cdn.taboola.com/", "https://x.it/"))
        assertFalse(ab.shouldBlock("https://fresh1.test/", null))
        assertTrue(".ad5{" in ab.specificCss("https://fresh5.test/").css)

        // With the status file removed and list 1 padded, all six downloads succeed. That gives
        // exactly 6 network and 6 cosmetic rules, one of each per list, so no bundled rule is
        // left. The doubleclick and .adsbygoogle checks confirm this. Each downloaded body is
        // saved unchanged under filters/ with its list's file name.
        File(web.dir, paths[0] + ".status").delete()
        web.put(paths[1], body(1))
        update("Filtri aggiornati")
        ui.onNodeWithText("6 regole di rete, 6 cosmetiche").assertExists()
        // Using the a. subdomain checks that each ||fresh.test^ rule also covers hosts below it.
        assertTrue((0..5).all { ab.shouldBlock("https://a.fresh$it.test/x", null) })
        assertFalse(ab.shouldBlock("https://ad.doubleclick.net/", null) || ".adsbygoogle" in ab.genericCss())
        for ((i, fl) in AdBlocker.LISTS.withIndex()) assertEquals(body(i), File(app.filesDir, "filters/${fl.file}").readText())
    }

    @Test
    fun shortSavedCopyIgnoredAndFailedUpdate() {
        // Nothing is put in the served folder, so every list download fails.
        web.start() // no list hosts: every download fails
        val dir = File(app.filesDir, "filters")
        val ab = app.adBlocker
        runBlocking { ab.awaitEngine() }
        // The saved copies are written after the engine is ready, and the update then falls back
        // to them. The short easylist copy is ignored, so the bundled doubleclick rule stays and
        // short.example is not blocked. The padded hosts copy replaces the bundled hosts list, so
        // saved.example is blocked and moatads no longer is.
        File(dir, "easylist.txt").writeText("||short.example^\n")
        File(dir, "peterlowe-hosts.txt").writeText(pad + "127.0.0.1 saved.example\n")
        // When no list downloads, update returns false, the message counts 0 of 6, and updatedAt
        // stays 0.
        assertFalse(runBlocking { ab.update() })
        assertEquals("Aggiornate 0 liste su 6", ab.status.value.message)
        assertEquals(0L, ab.status.value.updatedAt)
        assertTrue(ab.shouldBlock("https://ad.doubleclick.net/", null) && ab.shouldBlock("https://saved.example/", null))
        assertFalse(ab.shouldBlock("https://short.example/", null) || ab.shouldBlock("https://z.moatads.com/", null))
    }
}
