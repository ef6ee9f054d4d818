/*
 * Runs the app's NewsRepository against feeds served by the Web rule. It checks what a refresh
 * publishes in its state flow, what it writes to stories.json, and how hero images are looked up,
 * cached in the story_images preferences and retried after consent. serve() must run before a
 * test's first refresh because it registers the responses and then starts the server. refresh()
 * blocks on the suspend call, and awaitImages joins the background image job read from the private
 * enrichJob field.
 */
package app.solreto.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import app.solreto.SolretoApp
import app.solreto.Web
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NewsRepositoryTest {
    @get:Rule val web = Web()
    private val app = ApplicationProvider.getApplicationContext<SolretoApp>()
    /**
     * Per-story image cache keyed by story id: a found image URL, or an empty string when a lookup
     * found none.
     */
    private val images = app.getSharedPreferences("story_images", 0)
    private val a = "https://www.ansa.it/img/a.jpg"
    private val b = "https://www.ilpost.it/b.jpg"

    private fun serve() {
        // The first top item's description carries a related link from a second source, and Uno
        // also appears in the NATION feed, so its story gets ranks in two sections.
        web.put("news.google.com/rss/index.xml", rss(
            item("Uno - ANSA", "${G}A?oc=5", "<pubDate>Thu, 17 Dec 2026 07:00:00 GMT</pubDate><source>ANSA</source>" +
                "<description><![CDATA[<ol><li><a href=\"${G}A?oc=5\">Uno</a><font>ANSA</font></li>" +
                "<li><a href=\"${G}A2\">Uno bis</a><font>Il Post</font></li></ol>]]></description>"),
            item("Due", "${G}B?oc=5"),
        ))
        web.put("news.google.com/rss/headlines/section/topic/NATION", rss(item("Tre", "${G}C"), item("Uno", "${G}A?oc=5")))
        web.put("news.google.com/rss/headlines/section/topic/BUSINESS", rss(item("Nascosta", "${G}H")))
        web.put("www.ansa.it/sito/ansait_rss.xml", rss(item("Diretta", "https://www.ansa.it/d.html",
            "<description>Sommario</description><enclosure url=\"https://www.ansa.it/d.jpg\" type=\"image/jpeg\"/>")))
        web.put("tg24.sky.it/rss/tg24.xml", rss(item("Disattivata", "https://tg24.sky.it/x")))
        // Only A's link resolves, through this redirect to a.html, whose relative og:image
        // /img/a.jpg becomes a. B gets a page only once consent supplies b.html.
        web.put("news.google.com/rss/articles/A.redirect", "https://www.ansa.it/a.html")
        web.put("www.ansa.it/a.html", "<html><head><meta property=\"og:image\" content=\"/img/a.jpg\"></head></html>")
        web.put("www.ilpost.it/b.html", "<html><head><meta name=\"twitter:image\" content=\"$b\"></head></html>")
        web.start()
    }

    // The hourly work that the app schedules at start would refresh alongside the test.
    @Before fun noScheduledRefresh() { WorkManager.getInstance(app).cancelAllWork().result.get() }

    private fun refresh() = runBlocking { app.repository.refresh() }
    private fun story(title: String) = app.repository.state.value.stories.first { it.title == title }
    /**
     * Reads the private enrichJob field by reflection, because the background image lookups are
     * not exposed; null means no job has started.
     */
    private fun enrichJob(repo: NewsRepository = app.repository) =
        NewsRepository::class.java.getDeclaredField("enrichJob").apply { isAccessible = true }.get(repo) as Job?
    private fun awaitImages(repo: NewsRepository = app.repository) = runBlocking { enrichJob(repo)?.join() }

    @Test
    fun refreshPublishesRankedStoriesSkippingDisabledFeedsAndHiddenSections() {
        serve()
        // sky_top and business are switched off, so Disattivata and Nascosta must be missing from
        // the result.
        app.settings.update { it.copy(disabledFeeds = setOf("sky_top"), hiddenSections = setOf("business")) }
        refresh()
        val st = app.repository.state.value
        assertNull(st.error)
        // Uno leads top and comes second in italy, where Tre leads; Diretta from the direct feed
        // follows the two Google items in top.
        assertEquals(
            mapOf("Uno" to mapOf("top" to 0, "italy" to 1), "Due" to mapOf("top" to 1), "Diretta" to mapOf("top" to 2),
                "Tre" to mapOf("italy" to 0)),
            st.stories.associate { it.title to it.ranks },
        )
        // The ids written to stories.json are in the same order as the published stories.
        assertEquals(st.stories.map { it.id }, Regex("\"id\":\"(\\w+)\"").findAll(File(app.filesDir, "stories.json").readText()).map { it.groupValues[1] }.toList())
    }

    @Test
    fun heroImagesCachedPerStoryAndNegativesRetriedAfterConsent() {
        serve()
        refresh()
        awaitImages()
        assertEquals(a, story("Uno").imageUrl)
        // Due and Tre found no image, so they are cached as empty strings.
        assertEquals(listOf(a, "", ""), listOf("Uno", "Due", "Tre").map { images.getString(story(it).id, null) })
        // Completing consent with B's real page triggers a fresh lookup for Due; poll waits
        // because the update arrives asynchronously.
        app.resolver.onConsentCompleted("${G}B?oc=5", "https://www.ilpost.it/b.html")
        poll { story("Due").imageUrl == b }
        assertEquals(b, images.getString(story("Due").id, null))
    }

    @Test
    fun imageCacheIsReusedAndNegativesNotRetriedOnRefresh() {
        serve()
        refresh()
        awaitImages()
        // B now resolves, yet the second refresh keeps the cached negative and does not retry it.
        // Uno's image is present before any lookup ends, so it comes from the cache.
        web.put("news.google.com/rss/articles/B.redirect", "https://www.ilpost.it/b.html")
        refresh()
        assertEquals(a, story("Uno").imageUrl)
        awaitImages()
        assertNull(story("Due").imageUrl)
        assertEquals("", images.getString(story("Due").id, null))
    }

    @Test
    fun imageLookupCancelledByANewRefreshCachesNoNegative() {
        serve()
        // Holding a.html parks the first lookup mid-request; the second refresh starts a new job,
        // which is awaited before the first is released.
        web.hold("https://www.ansa.it/a.html")
        refresh()
        web.held.await()
        val first = enrichJob()!!
        refresh()
        awaitImages()
        web.release()
        runBlocking { first.join() }
        // Uno ends with its image cached, so the first, cancelled lookup did not write an empty
        // string over it.
        assertEquals(a, images.getString(story("Uno").id, null))
    }

    @Test
    fun failedRefreshKeepsStoriesAndSetsError() {
        serve()
        refresh()
        web.stop()
        // Lets a refresh that was already under way when the stand-in stopped end first.
        refresh()
        // The stories from the successful refresh are still published after the server stops.
        val ids = app.repository.state.value.stories.map { it.id }
        assertTrue(ids.isNotEmpty())
        refresh()
        // A refresh that reaches no feed keeps the previous stories, sets the no-news error and
        // clears loading.
        val st = app.repository.state.value
        assertEquals(ids, st.stories.map { it.id })
        assertEquals("Nessuna notizia ricevuta: controlla la connessione", st.error)
        assertFalse(st.loading)
    }

    @Test
    fun cachedStoriesShowInANewRepositoryBeforeAnyRefresh() {
        serve()
        refresh()
        awaitImages()
        // A second repository over the same app loads the stories file by itself; poll waits
        // because that load is asynchronous.
        val again = NewsRepository(app, app.settings, app.resolver)
        poll { again.state.value.stories.isNotEmpty() }
        // Apart from loading, its state equals the first repository's, image URLs included.
        assertEquals(app.repository.state.value.copy(loading = false), again.state.value)
    }

    companion object {
        const val G = "https://news.google.com/rss/articles/"
        fun item(title: String, link: String, more: String = "") = "<item><title>$title</title><link>$link</link>$more</item>"
        fun rss(vararg items: String) = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>${items.joinToString("")}</channel></rss>"
        fun poll(ok: () -> Boolean) {
            // Checks up to 500 times, 20 ms apart, which is about ten seconds, then fails.
            repeat(500) { if (ok()) return; Thread.sleep(20) }
            throw AssertionError("timed out")
        }
    }
}
