/*
 * Turns a raw RSS 2.0 or Atom document into a list of FeedItem values. parse reads the text with
 * Jsoup's XML parser and uses RSS items when any exist, otherwise Atom entries. Each element goes
 * to a per-format builder that returns null, and so drops the entry, when its title or link is
 * missing. The builders share helpers for case-insensitive child lookup, entity and whitespace
 * cleanup, date parsing to epoch milliseconds and image discovery. The object keeps no mutable
 * state; its only field is a fixed list of date formatters.
 */
package app.solreto.data

import app.solreto.model.Article
import app.solreto.model.FeedItem
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

/** Lee items de RSS 2.0 y Atom. Tolerante con feeds imperfectos. */
object RssParser {

    /**
     * parseDate tries these in order, and the first one that parses wins. The strict RFC 1123 form
     * comes first, followed by looser variants: a zone name, no seconds, or no weekday.
     * Locale.ENGLISH keeps day and month names matching whatever the device locale is.
     */
    private val rfc822 = listOf(
        DateTimeFormatter.RFC_1123_DATE_TIME,
        DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm Z", Locale.ENGLISH),
        DateTimeFormatter.ofPattern("d MMM yyyy HH:mm:ss Z", Locale.ENGLISH),
    )

    /**
     * This is a plain substring test, so any URL containing this host followed by a slash matches,
     * whatever its scheme or path.
     */
    fun isGoogleNews(url: String): Boolean = url.contains("news.google.com/")

    /**
     * The format is chosen by content, not by the root tag. A single item anywhere makes the whole
     * document RSS, and its Atom entries are then ignored. An empty or unrecognised document
     * yields an empty list.
     */
    fun parse(xml: String, fallbackSource: String): List<FeedItem> {
        val doc = Jsoup.parse(xml, "", Parser.xmlParser())
        val rssItems = doc.select("item")
        if (rssItems.isNotEmpty()) {
            return rssItems.mapNotNull { parseRssItem(it, fallbackSource) }
        }
        val atomEntries = doc.select("entry")
        return atomEntries.mapNotNull { parseAtomEntry(it, fallbackSource) }
    }

    private fun parseRssItem(item: Element, fallbackSource: String): FeedItem? {
        val title = childText(item, "title") ?: return null
        // The link falls back to guid. With neither present, the item is skipped.
        val link = childText(item, "link") ?: childText(item, "guid") ?: return null
        // Dates are looked up as pubDate, then dc:date (written with a bar for childText), then a
        // bare date tag. If none is found, parseDate gives 0.
        val pubDate = childText(item, "pubDate")
            ?: childText(item, "dc|date") ?: childText(item, "date")
        val published = parseDate(pubDate)

        // "source" puede ser adentro del título o un elemento propio.
        val sourceEl = item.children().firstOrNull { it.tagName() == "source" }
        val sourceFromEl = sourceEl?.text()?.trim().orEmpty()
        // An empty or blank source element counts as absent, so the caller's fallback name is
        // used.
        val source = sourceFromEl.ifBlank { fallbackSource }
        // The title is unescaped before stripping, so the suffix is removed only when it matches
        // the resolved source. For example, "Storm hits coast - Daily Post" with source "Daily
        // Post" becomes "Storm hits coast".
        val cleanTitle = stripSourceSuffix(cleanText(title), source)

        val description = childText(item, "description") ?: ""
        // content:encoded es un elemento con prefijo; Jsoup lo ve como "content:encoded".
        val contentEncoded = item.children().firstOrNull { it.tagName() == "content:encoded" }?.text() ?: ""
        // Images are sought first among media and enclosure children, then in the description,
        // then in content:encoded.
        val image = findImage(item, description, contentEncoded)

        // Google News descriptions carry related links rather than a summary, so they feed
        // googleRelated and get no snippet. Direct feeds get a snippet instead: plain text cut to
        // 400 characters, or null when blank.
        val googleRelated = if (isGoogleNews(link)) parseGoogleRelated(description, published) else emptyList()
        // Los feeds directos pueden incluir un extracto en description (con o sin
        // HTML): lo usamos como snippet, como texto limpio.
        val snippet = if (!isGoogleNews(link))
            htmlToText(description).take(400).takeIf { it.isNotBlank() } else null

        return FeedItem(
            title = cleanTitle,
            source = source,
            link = link.trim(),
            published = published,
            imageUrl = image,
            snippet = snippet,
            googleRelated = googleRelated,
        )
    }

    private fun parseAtomEntry(entry: Element, fallbackSource: String): FeedItem? {
        val title = childText(entry, "title") ?: return null
        val cleanTitle = cleanText(title)
        val linkEl = entry.children().firstOrNull {
            // This skips links with another rel, such as self or enclosure. The chosen href is
            // used as-is, without trimming.
            it.tagName() == "link" && (it.attr("rel").isEmpty() || it.attr("rel") == "alternate")
        }
        val link = linkEl?.attr("href") ?: return null
        // A link element with no href attribute gives an empty string rather than null, which is
        // why this separate blank check is needed.
        if (link.isBlank()) return null
        val pubDate = childText(entry, "published") ?: childText(entry, "updated")
        val published = parseDate(pubDate)
        // Falls back to content when there is no summary. Either may hold HTML, which feeds both
        // the image search and the snippet.
        val summary = childText(entry, "summary") ?: childText(entry, "content") ?: ""
        val image = findImage(entry, summary, "")
        val snippet = htmlToText(summary).take(400).takeIf { it.isNotBlank() }
        return FeedItem(
            title = cleanTitle, source = fallbackSource, link = link,
            published = published, imageUrl = image, snippet = snippet,
        )
    }

    /** Parsea los <li> de artículos relacionados dentro del description de Google News. */
    fun parseGoogleRelated(descriptionHtml: String, published: Long): List<Article> {
        if (descriptionHtml.isBlank()) return emptyList()
        val body = Jsoup.parseBodyFragment(descriptionHtml).body()
        val lis = body.select("li")
        // When the fragment has no li, the whole body is treated as one entry, so it yields at
        // most one article.
        val items = if (lis.isEmpty()) listOf(body) else lis
        return items.mapNotNull { li ->
            val a = li.selectFirst("a") ?: return@mapNotNull null
            val src = li.selectFirst("font")?.text()?.trim().orEmpty()
            val href = a.attr("href").trim()
            // The source name comes from the font element beside the link. Entries without one, or
            // without an href, are dropped. Every article gets the parent item's published time.
            if (href.isBlank() || src.isBlank()) return@mapNotNull null
            val t = stripSourceSuffix(cleanText(a.text()), src)
            Article(title = t, source = src, url = href, published = published)
        }
    }

    /**
     * Child media elements are scanned in document order and win over the HTML strings. Those
     * strings are then checked in the order given.
     */
    private fun findImage(item: Element, vararg htmls: String): String? {
        for (el in item.children()) {
            val name = el.tagName()
            if (name == "media:content" || name == "media:thumbnail") {
                val url = el.attr("url")
                if (url.isNotBlank()) {
                    val medium = el.attr("medium")
                    val type = el.attr("type")
                    // An empty medium is taken as an image, so a bare media:content with a url is
                    // accepted. Type is only consulted when medium names something other than
                    // image.
                    if (medium.isEmpty() || medium == "image" || type.startsWith("image")) {
                        return url
                    }
                }
            }
            if (name == "media:group") {
                // Inside a media:group, the first media:content with a url is returned without
                // checking medium or type.
                val inner = el.children().firstOrNull {
                    it.tagName() == "media:content" && it.attr("url").isNotBlank()
                }
                if (inner != null) return inner.attr("url")
            }
            if (name == "enclosure") {
                val type = el.attr("type")
                if (type.startsWith("image")) {
                    val url = el.attr("url"); if (url.isNotBlank()) return url
                }
            }
        }
        for (h in htmls) {
            // The substring check skips parsing HTML that holds no img tag. Only sources starting
            // with http are accepted; otherwise the next string is tried.
            if (h.isNotBlank() && h.contains("<img", ignoreCase = true)) {
                val frag = Jsoup.parseBodyFragment(h)
                val src = frag.selectFirst("img[src]")?.attr("src")
                if (!src.isNullOrBlank() && src.startsWith("http")) return src
            }
        }
        return null
    }

    private fun childText(parent: Element, tag: String): String? {
        // Acepta "dc|date" como "dc:date"; compara sin distinguir mayúsculas.
        val hit = parent.children().firstOrNull {
            // Only direct children are searched, and the first match wins. Blank text counts as
            // missing, so the callers' fallbacks move on to the next tag.
            it.tagName().equals(tag, ignoreCase = true) ||
            it.tagName().equals(tag.replace('|', ':'), ignoreCase = true)
        }
        return hit?.text()?.takeIf { it.isNotBlank() }
    }

    fun stripSourceSuffix(title: String, source: String): String {
        // This needs the exact " - " separator and a case-sensitive match. A blank source leaves
        // the title untouched.
        if (source.isNotBlank() && title.endsWith(" - $source")) {
            return title.removeSuffix(" - $source").trim()
        }
        return title
    }

    /**
     * Example: "Roma&nbsp;&amp;  Lazio " becomes "Roma & Lazio".
     */
    fun cleanText(s: String): String =
        Parser.unescapeEntities(s, false).replace('\u00A0', ' ').replace(Regex("\\s+"), " ").trim()

    /**
     * Parses the string as an HTML document, keeps its visible text, then normalises it with
     * cleanText.
     */
    private fun htmlToText(html: String): String =
        if (html.isBlank()) "" else cleanText(Jsoup.parse(html).text())

    fun parseDate(raw: String?): Long {
        if (raw == null) return 0L
        // Collapsing whitespace runs lets values containing double spaces or line breaks match the
        // single-space patterns.
        val s = raw.trim().replace(Regex("\\s+"), " ")
        for (fmt in rfc822) {
            try { return ZonedDateTime.parse(s, fmt).toInstant().toEpochMilli() } catch (_: Exception) {}
        }
        // Each failure is swallowed and the next form is tried. After the RFC 822 family come the
        // ISO offset and zoned forms used by Atom. Null or unparseable input returns 0.
        return try { OffsetDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) {
            try { ZonedDateTime.parse(s).toInstant().toEpochMilli() } catch (_: Exception) { 0L }
        }
    }
}
