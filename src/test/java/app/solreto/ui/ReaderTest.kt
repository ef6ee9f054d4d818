/*
 * Drives the article reader end to end under Robolectric. The Web rule serves a fake Google News
 * feed and publisher pages, MainActivity is launched, and the single story is opened from Home.
 * The tests then inspect the activity's WebViews through their shadows: the reader is the view fed
 * by loadDataWithBaseURL, and a site view is one given a URL to load. Every test must call open
 * first, since scenario is set there and closed after each test.
 */
package app.solreto.ui

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.solreto.MainActivity
import app.solreto.SolretoApp
import app.solreto.Web
import app.solreto.domain.Clustering
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL

@RunWith(AndroidJUnit4::class)
class ReaderTest {
    /**
     * Web is a rule that serves the responses registered with put once start is called; the tests
     * also register responses after start.
     */
    @get:Rule val web = Web()
    @get:Rule val ui = createEmptyComposeRule()
    /**
     * This is a getter, so each use fetches the application context afresh.
     */
    private val app get() = ApplicationProvider.getApplicationContext<SolretoApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * scenario is lateinit, so this throws for any test that never calls open.
     */
    @After fun close() = scenario.close()

    /** A publisher page of [n] paragraphs; returns its URL. */
    private fun page(host: String, title: String, n: Int = 6): String {
        // Each paragraph repeats a sentence three times. With n = 1 the page is short enough that
        // the reader reports it cannot show it, as the first test expects.
        val body = (1..n).joinToString("") { "<p>$title, paragrafo $it. " + "Le autorità seguono la situazione ora per ora. ".repeat(3) + "</p>" }
        web.put("$host/a.html", "<html><head><title>$title</title></head><body><article><h1>$title</h1>$body</article></body></html>")
        return "https://$host/a.html"
    }

    /** Serves one Google News story whose articles redirect to the given URLs (null: 404), opens it from Home. */
    private fun open(vararg arts: Pair<String, String?>) {
        // Article i links to G plus i, so the story's own link, G0, is the first article. A null
        // URL writes no redirect file for that index.
        val lis = arts.mapIndexed { i, (source, url) ->
            if (url != null) web.put("news.google.com/rss/articles/g$i.redirect", url)
            "<li><a href=\"$G$i\">Articolo $i</a><font>$source</font></li>"
        }.joinToString("")
        // One RSS item whose description lists every article. The item's source is the first
        // article's source.
        web.put(
            "news.google.com/rss/index.xml",
            "<rss><channel><item><title>Notizia del giorno</title><link>${G}0</link>" +
                "<description><![CDATA[<ol>$lis</ol>]]></description><source>${arts[0].first}</source></item></channel></rss>",
        )
        web.start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits up to 30 s for the feed fetch and for Home to show the headline.
        ui.waitUntil(30_000) { has("Notizia del giorno") }
        ui.onNodeWithText("Notizia del giorno").performClick()
    }

    /**
     * Matches substrings, because some labels, such as "1 bloccati", are part of longer text.
     */
    private fun has(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Depth-first walk over the view and all of its descendants, root first.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.all() } ?: emptySequence())

    private fun webViews(): List<WebView> {
        var views = emptyList<WebView>()
        // onActivity runs on the main thread, so the result is copied out through a local var.
        scenario.onActivity { views = it.window.decorView.all().filterIsInstance<WebView>().toList() }
        return views
    }

    private fun readerView() = webViews().firstOrNull { shadowOf(it).lastLoadDataWithBaseURL != null }

    private fun urlView(url: String) = webViews().firstOrNull { shadowOf(it).lastLoadedUrl == url }

    /** Waits for the reader WebView's page to satisfy [p]; returns it. */
    private fun html(p: (LoadDataWithBaseURL) -> Boolean): LoadDataWithBaseURL {
        // The predicate is tested against the latest loadDataWithBaseURL call. Waiting on a given
        // baseUrl therefore skips content loaded earlier for another source.
        ui.waitUntil(20_000) { readerView()?.let { p(shadowOf(it).lastLoadDataWithBaseURL) } == true }
        return shadowOf(readerView()).lastLoadDataWithBaseURL
    }

    /**
     * Dynamic proxy that implements only getUrl. Every other WebResourceRequest method returns
     * null.
     */
    private fun req(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest

    @Test
    fun openStoryShowsArticleAtTextScaleAndSwitchesSources() {
        // At scale 1.5 the reader CSS is expected to carry font:27.0px, which is 18px × 1.5.
        app.settings.update { it.copy(textScale = 1.5f) }
        val ansa = page("www.ansa.it", "Alluvione in Liguria")
        val post = page("www.ilpost.it", "Allerta meteo cosa sapere")
        val short = page("www.corriere.it", "Breve", n = 1)
        // Four sources: two full pages, one single-paragraph page and one with no redirect, which
        // makes the link lookup fail.
        open("ANSA" to ansa, "Il Post" to post, "Corriere" to short, "Rep" to null)
        val first = html { it.baseUrl == ansa }
        // Opening the story marks it read under the id Clustering derives from its link.
        assertTrue(Clustering.storyId("${G}0") in app.readStore.ids.value)
        for (s in listOf("<h1>Alluvione in Liguria</h1>", "Alluvione in Liguria, paragrafo 1.", "paragrafo 6.", "font:27.0px")) {
            assertTrue(s, s in first.data)
        }
        // The source chooser labelled "Leggi su" appears here with four sources. In the hide test
        // it is gone once only one source is left.
        ui.onNodeWithText("Leggi su").assertExists()
        ui.onNodeWithText("Il Post").performClick()
        assertTrue("Allerta meteo cosa sapere, paragrafo 1." in html { it.baseUrl == post }.data)

        ui.onNodeWithText("Corriere").performClick()
        ui.waitUntil(20_000) { has("Lettura non disponibile") }
        // The fallback loads the page itself, so a WebView whose last loaded URL is the article
        // appears.
        ui.onNodeWithText("Apri il sito senza pubblicità").performClick()
        ui.waitUntil(5_000) { urlView(short) != null }

        ui.onNodeWithText("Rep").performClick()
        ui.waitUntil(20_000) { has("Impossibile trovare il link") }
        // The redirect is added only after the failure. Riprova then succeeds, so a retry asks for
        // the link again.
        web.put("news.google.com/rss/articles/g3.redirect", ansa)
        ui.onNodeWithText("Riprova").performClick()
        html { it.baseUrl == ansa }
    }

    @Test
    fun readerActionsSiteViewShareBrowserTextSizeHide() {
        val ansa = page("www.ansa.it", "Alluvione in Liguria")
        val post = page("www.ilpost.it", "Allerta meteo cosa sapere")
        open("ANSA" to ansa, "Il Post" to post)
        html { it.baseUrl == ansa }
        // Waits for the ad-block engine, so the interception below is decided by loaded rules.
        runBlocking { app.adBlocker.awaitEngine() }
        ui.onNodeWithContentDescription("Apri il sito").performClick()
        ui.waitUntil(5_000) { urlView(ansa) != null }
        val site = urlView(ansa)!!
        val client = shadowOf(site).webViewClient
        // A null result lets the request through. A non-null response replaces the request, here
        // for an ad host, and the on-screen counter then reads "1 bloccati".
        assertNull(client.shouldInterceptRequest(site, req("https://www.ansa.it/foto.jpg")))
        assertNotNull(client.shouldInterceptRequest(site, req("https://ib.adnxs.com/ut/v3")))
        ui.waitUntil(5_000) { has("1 bloccati") }
        ui.onNodeWithContentDescription("Modalità lettura").performClick()
        // Switching back to reader mode removes the site WebView and leaves the reader.
        ui.waitUntil(5_000) { urlView(ansa) == null && readerView() != null }

        ui.onNodeWithContentDescription("Condividi").performClick()
        // nextStartedActivity pops the intent that was launched. Share sends the article URL as
        // EXTRA_TEXT, wrapped in a chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to ansa, send.action to send.getStringExtra(Intent.EXTRA_TEXT))
        ui.onNodeWithContentDescription("Altre opzioni").performClick()
        ui.onNodeWithText("Apri nel browser").performClick()
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to ansa, view.action to view.dataString)

        ui.onNodeWithContentDescription("Altre opzioni").performClick()
        // Steps of 0.1 from 1.0: one "+" gives 1.1, five more give the 1.6 ceiling, where "+" is
        // disabled. Eight "-" reach the 0.8 floor.
        ui.onNodeWithText("+").performClick()
        assertEquals(1.1f, app.settings.state.value.textScale)
        repeat(5) { ui.onNodeWithText("+").performClick() }
        assertEquals(1.6f, app.settings.state.value.textScale)
        ui.onNodeWithText("160%").assertExists()
        ui.onNodeWithText("+").assertIsNotEnabled()
        repeat(8) { ui.onNodeWithText("-").performClick() }
        assertEquals(0.8f, app.settings.state.value.textScale)
        ui.onNodeWithText("-").assertIsNotEnabled()

        // Hiding the source being read moves the reader to the next source, Il Post. With one
        // source left, the chooser disappears.
        ui.onNodeWithText("Nascondi ANSA").performClick()
        ui.waitUntil(5_000) { has("ANSA nascosta") }
        assertEquals(setOf("ANSA"), app.settings.state.value.hiddenSources)
        html { it.baseUrl == post }
        assertFalse(has("Leggi su"))
    }

    @Test
    fun consentScreenReleasesArticleToReader() {
        // The first article redirects to a consent page, which the app is expected to recognise
        // and show as a consent step.
        web.put("consent.google.com/ml", "<html><body>Prima di continuare</body></html>")
        val ansa = page("www.ansa.it", "Alluvione in Liguria")
        open("ANSA" to "https://consent.google.com/ml?continue=x")
        ui.waitUntil(20_000) { has("Dai il consenso") }
        ui.onNodeWithText("Consenso Google").assertExists()
        ui.onNodeWithText("Dai il consenso").performClick()
        // The consent step loads the story's own link in a site WebView.
        ui.waitUntil(5_000) { urlView("${G}0") != null }
        val v = urlView("${G}0")!!
        val client = shadowOf(v).webViewClient
        // Loads that stay on the consent host return false, so the WebView handles them and
        // consentVersion stays 0. Leaving for the article returns true, raises consentVersion to
        // 1, and the article then opens in the reader.
        assertFalse(client.shouldOverrideUrlLoading(v, req("https://consent.google.com/save")))
        assertEquals(0, app.resolver.consentVersion.value)
        assertTrue(client.shouldOverrideUrlLoading(v, req(ansa)))
        assertEquals(1, app.resolver.consentVersion.value)
        html { it.baseUrl == ansa }
        assertFalse(has("Accetta per aprire"))
    }

    @Test
    fun readerLinkOpensSiteScreenAndBackReturns() {
        val ansa = page("www.ansa.it", "Alluvione in Liguria")
        open("ANSA" to ansa)
        html { it.baseUrl == ansa }
        val v = readerView()!!
        val client = shadowOf(v).webViewClient
        // A mailto link is consumed (true) but opens no site view: no WebView has a loaded URL
        // afterwards.
        assertTrue(client.shouldOverrideUrlLoading(v, req("mailto:redazione@ansa.it")))
        ui.waitForIdle()
        assertTrue(webViews().none { shadowOf(it).lastLoadedUrl != null })
        // A web link in the article opens the site screen on that URL. The title bar's heading
        // node is expected to hold the host twice.
        assertTrue(client.shouldOverrideUrlLoading(v, req("https://www.ilpost.it/mondo/")))
        ui.waitUntil(5_000) { urlView("https://www.ilpost.it/mondo/") != null }
        val bar = ui.onNode(isHeading()).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text }
        assertEquals(listOf("www.ilpost.it", "www.ilpost.it"), bar)
        ui.onNodeWithContentDescription("Indietro").performClick()
        // Back removes the site view and returns to the reader.
        ui.waitUntil(5_000) { urlView("https://www.ilpost.it/mondo/") == null && readerView() != null }
    }

    private companion object {
        /**
         * Article-link prefix: open appends the index, and each index has its own redirect file.
         */
        const val G = "https://news.google.com/rss/articles/g"
    }
}
