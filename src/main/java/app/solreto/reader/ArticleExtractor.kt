package app.solreto.reader

import app.solreto.data.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.dankito.readability4j.extended.Readability4JExtended
import org.jsoup.Jsoup
import org.jsoup.safety.Cleaner
import org.jsoup.safety.Safelist

/** The readable part of a publisher page; contentHtml is cleaned, absolute-linked HTML. */
data class ExtractedArticle(
    val title: String,
    val byline: String?,
    val imageUrl: String?,
    val contentHtml: String,
    val textLength: Int,
) {
    /** Shorter texts are usually teasers, paywalls or galleries: the site view serves them better. */
    val isUsable: Boolean get() = textLength >= MIN_TEXT_LENGTH

    companion object {
        const val MIN_TEXT_LENGTH = 500
    }
}

/** Fetches a page and extracts its article with Readability4J. */
object ArticleExtractor {

    /** Ad slots, embeds and forms that should not reach the reader page. */
    private const val JUNK = "script, style, noscript, iframe, form, button, input, select, textarea, " +
        "object, embed, ins.adsbygoogle, [class~=(?i)^(ad|ads|adv|advert|advertisement|banner)([-_].*)?$], " +
        "[id~=(?i)^(ad|ads|adv|advert|banner)([-_].*)?$]"

    private val safelist = Safelist.relaxed().addTags("figure", "figcaption", "hr")

    suspend fun extract(url: String): ExtractedArticle {
        val res = Http.get(url)
        return withContext(Dispatchers.Default) {
            val doc = Jsoup.parse(res.body, res.url)
            // Read before Readability, which rewrites the document while parsing.
            val image = doc.selectFirst(
                "meta[property=og:image], meta[name=og:image], " +
                    "meta[name=twitter:image], meta[property=twitter:image]",
            )?.absUrl("content")?.takeIf { it.startsWith("http") }
            val pageTitle = doc.title()
            // Removed before Readability, which drops the class names the ad selectors need.
            doc.body().select(JUNK).remove()
            val article = Readability4JExtended(res.url, doc).parse()
            val body = Cleaner(safelist)
                .clean(Jsoup.parseBodyFragment(article.articleContent?.outerHtml().orEmpty(), res.url))
                .body()
            ExtractedArticle(
                title = article.title?.trim().orEmpty().ifEmpty { pageTitle.trim() },
                byline = article.byline?.trim()?.ifEmpty { null },
                imageUrl = image,
                contentHtml = body.html(),
                textLength = body.text().length,
            )
        }
    }
}
