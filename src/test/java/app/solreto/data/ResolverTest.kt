/*
 * Checks how the app's resolver turns Google News article links into publisher URLs: by an HTTP
 * redirect, a meta refresh or a publisher link on the page. Answers are cached, so they survive
 * the server stopping. With allowSlow = false, only answers already known are returned. A consent
 * wall sets needsConsent until onConsentCompleted records the final URL and increments
 * consentVersion.
 */
package app.solreto.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.solreto.SolretoApp
import app.solreto.Web
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResolverTest {
    @get:Rule val web = Web()
    private val r = ApplicationProvider.getApplicationContext<SolretoApp>().resolver
    private val g = "https://news.google.com/rss/articles/"

    @Test
    fun followsRedirectMetaRefreshOrPageLinkAndAnswersFromCache() = runBlocking {
        web.put("news.google.com/rss/articles/R.redirect", "https://www.ansa.it/r.html")
        web.put("www.ansa.it/r.html", "<p>r</p>")
        web.put("news.google.com/rss/articles/M", "<html><head><meta http-equiv=\"Refresh\" content=\"0; URL='https://www.ilpost.it/m'\">")
        // Both the relative refresh target and the support.google.com link are passed over in
        // favour of the publisher link.
        web.put("news.google.com/rss/articles/L", "<meta http-equiv=\"refresh\" content=\"0;url=/x\">" +
            "<a href=\"https://support.google.com/x\">x</a><a href=\"https://www.ilpost.it/l\">l</a>")
        web.start()
        // A URL that is not a Google article comes back unchanged.
        assertEquals("https://www.ilpost.it/x", r.resolve("https://www.ilpost.it/x"))
        // With allowSlow false and no cached answer, the result is null even though the server
        // could answer.
        assertNull(r.resolve("${g}R?oc=5", allowSlow = false))
        assertEquals("https://www.ansa.it/r.html", r.resolve("${g}R?oc=5"))
        assertEquals("https://www.ilpost.it/m", r.resolve("${g}M"))
        assertEquals("https://www.ilpost.it/l", r.resolve("${g}L"))
        // Once the server stops, the earlier answers still come back, the second even with
        // allowSlow false, so they come from the cache.
        web.stop()
        assertEquals("https://www.ansa.it/r.html", r.resolve("${g}R?oc=5"))
        assertEquals("https://www.ilpost.it/l", r.resolve("${g}L", allowSlow = false))
    }

    @Test
    fun consentWallNeedsConsentUntilCompleted() = runBlocking {
        web.put("news.google.com/rss/articles/C.redirect", "https://consent.google.com/ml?continue=x")
        web.put("consent.google.com/ml", "<p>Prima di continuare</p>")
        web.put("news.google.com/rss/articles/F", "<form action=\"https://consent.google.com/save\"></form>")
        web.start()
        // The redirect lands on the consent host, so the link stays unresolved and needsConsent
        // turns on.
        assertNull(r.resolve("${g}C"))
        assertTrue(r.needsConsent)
        // Completing consent stores C's target, so the fast path then finds it.
        r.onConsentCompleted("${g}C", "https://www.ilpost.it/c")
        assertFalse(r.needsConsent)
        assertEquals(1, r.consentVersion.value)
        assertEquals("https://www.ilpost.it/c", r.resolve("${g}C", allowSlow = false))
        // A page with a form posting to the consent host also counts as a consent wall.
        assertNull(r.resolve("${g}F"))
        assertTrue(r.needsConsent)
    }
}
