/*
 * Feeds RSS and Atom snippets to RssParser and checks the FeedItem fields it extracts. It also
 * checks the related-article lists read from Google item descriptions and the date layouts
 * parseDate accepts. Every expected time equals t0 written in a different zone or layout, and 0 is
 * what an unreadable or missing date gives.
 */
package app.solreto.data

import app.solreto.model.Article
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class RssParserTest {
    private val g = "https://news.google.com/rss/articles/"
    private val t0 = Instant.parse("2026-12-17T07:42:00Z").toEpochMilli()

    @Test
    fun rssItemsSourcesLinksImagesAndGoogleRelated() {
        val xml = """<rss xmlns:media="http://search.yahoo.com/mrss/" xmlns:dc="http://purl.org/dc/elements/1.1/"><channel>
            <item><title>Uno - ANSA</title><link>${g}A</link><pubDate>Thu, 17 Dec 2026 07:42:00 GMT</pubDate>
              <description><![CDATA[<ol><li><a href="${g}A">Uno</a>&nbsp;<font>ANSA</font></li><li><a href="${g}B">Due - Il Post</a>&nbsp;<font>Il Post</font></li><li><a href="${g}C">Senza fonte</a></li></ol>]]></description>
              <source url="https://www.ansa.it">ANSA</source></item>
            <item><title>Tre - Feed</title><guid>https://x.it/3</guid><dc:date>2026-12-17T08:42:00+01:00</dc:date>
              <description><![CDATA[<p>Testo <img src="https://x.it/3.jpg"></p>]]></description></item>
            <item><title>Quattro</title><link>https://x.it/4</link><pubDate>ieri</pubDate>
              <media:content url="https://x.it/4.mp4" medium="video"/><enclosure url="https://x.it/4.jpg" type="image/jpeg"/></item>
            <item><title>Cinque</title><link>https://x.it/5</link><media:content url="https://x.it/5.jpg"/>
              <description><![CDATA[<img src="https://x.it/other.jpg">]]></description></item>
            <item><link>https://x.it/no-title</link></item><item><title>Senza link</title></item>
            </channel></rss>"""
        // The last two items lack a title or a link and are dropped. A " - name" suffix equal to
        // the item's source is trimmed from the title, the source being the <source> element or
        // else the feed name passed in.
        val items = RssParser.parse(xml, "Feed")
        assertEquals(listOf("Uno", "Tre", "Quattro", "Cinque"), items.map { it.title })
        assertEquals(listOf("ANSA", "Feed", "Feed", "Feed"), items.map { it.source })
        // With no <link>, the guid is used.
        assertEquals(listOf("${g}A", "https://x.it/3", "https://x.it/4", "https://x.it/5"), items.map { it.link })
        // pubDate and dc:date both parse to t0, while "ieri" and a missing date give 0.
        assertEquals(listOf(t0, t0, 0L, 0L), items.map { it.published })
        // Image choices: an <img> in the description, an image enclosure over a video
        // media:content, and media:content ahead of a description <img>.
        assertEquals(listOf(null, "https://x.it/3.jpg", "https://x.it/4.jpg", "https://x.it/5.jpg"), items.map { it.imageUrl })
        // Only Tre has text left once HTML is stripped; Uno's related-article list gives no
        // snippet.
        assertEquals(listOf(null, "Testo", null, null), items.map { it.snippet })
        // The list keeps the item's own link, cuts the " - source" suffix from Due and drops the
        // entry with no <font> source. Each entry gets the item's published time.
        assertEquals(
            listOf(Article("Uno", "ANSA", "${g}A", t0), Article("Due", "Il Post", "${g}B", t0)),
            items[0].googleRelated,
        )
        assertEquals(emptyList<Article>(), items[1].googleRelated)
        // A description without <li> is one related item.
        assertEquals(
            listOf(Article("Solo", "Rai", "${g}S", 5L)),
            RssParser.parseGoogleRelated("""<a href="${g}S">Solo</a>&nbsp;<font>Rai</font>""", 5L),
        )
    }

    @Test
    fun atomEntries() {
        // The alternate link wins over self, &amp; is decoded, and the image and snippet come from
        // the escaped HTML summary. The entry whose only link is rel=self and the one without a
        // title are dropped.
        val xml = """<feed xmlns="http://www.w3.org/2005/Atom">
            <entry><title>Atomo &amp; co</title><link rel="self" href="https://x.it/self"/><link rel="alternate" href="https://x.it/a"/>
              <published>2026-12-17T07:42:00Z</published><summary type="html">&lt;img src="https://x.it/a.jpg"&gt; Sommario</summary></entry>
            <entry><title>Solo self</title><link rel="self" href="https://x.it/s"/></entry>
            <entry><link href="https://x.it/b"/></entry></feed>"""
        val e = RssParser.parse(xml, "Atom").single()
        assertEquals(listOf("Atomo & co", "Atom", "https://x.it/a", "https://x.it/a.jpg", "Sommario"),
            listOf(e.title, e.source, e.link, e.imageUrl, e.snippet))
        assertEquals(t0, e.published)
    }

    @Test
    fun dateVariants() {
        // RFC 1123 layouts with extra whitespace, without seconds or weekday, with numeric offsets
        // or a zone name, and ISO dates with or without a bracketed zone id all give t0.
        for (d in listOf(
            "Thu, 17 Dec 2026 07:42:00 GMT", "Thu, 17 Dec 2026 08:42:00 +0100", "Thu,  17 Dec 2026\n07:42:00 +0000",
            "Thu, 17 Dec 2026 07:42 +0000", "17 Dec 2026 07:42:00 +0000", "Thu, 17 Dec 2026 08:42:00 CET",
            "2026-12-17T08:42:00+01:00", "2026-12-17T08:42:00+01:00[Europe/Rome]",
        )) assertEquals(d, t0, RssParser.parseDate(d))
        // Null, empty, words and out-of-range fields give 0 instead of throwing.
        for (d in listOf(null, "", "domani", "2026-13-45")) assertEquals(0L, RssParser.parseDate(d))
    }
}
