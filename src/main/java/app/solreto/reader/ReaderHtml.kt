/*
 * Builds one self-contained HTML document for the reader WebView from an extracted article, its
 * header text, a palette and a text scale. ReaderPalette supplies every colour as a CSS string,
 * and page() inlines them all into a single style block. Sizes given in px are multiplied by
 * textScale. Plain-text values (source, date, title, byline, image URL) pass through esc before
 * they are inserted, while contentHtml is inserted as given.
 */
package app.solreto.reader

/** Theme colours for the reader page as CSS hex strings, in readerPalette()'s order. */
data class ReaderPalette(
    val isDark: Boolean,
    val background: String,
    val text: String,
    val muted: String,
    val subtle: String,
    val divider: String,
    val link: String,
    val quote: String,
    val accent: String,
    val codeBackground: String,
)

/** Builds the themed HTML page the reader WebView shows. */
object ReaderHtml {

    /**
     * The title comes in as a parameter rather than from article.title, so the caller chooses
     * which title heads the page.
     */
    fun page(
        article: ExtractedArticle,
        source: String,
        published: String?,
        palette: ReaderPalette,
        textScale: Float,
        title: String,
    ): String {
        val p = palette
        // Blank parts are dropped before joining. For example, source "ANSA" with published ""
        // gives "ANSA", and both present give "ANSA · 3 h". With neither, the header is empty and
        // shows only its accent bar.
        val meta = listOfNotNull(source.ifBlank { null }, published?.ifBlank { null })
            .joinToString(" · ") { esc(it) }
        // Skips the lead image when the content already shows it (attribute values are escaped).
        val lead = article.imageUrl?.let(::esc)?.takeIf { it !in article.contentHtml }
            ?.let { "<img class=\"lead\" src=\"$it\" alt=\"\">" }.orEmpty()
        // A null byline yields an empty string, so the template leaves a blank line instead of an
        // empty paragraph.
        val byline = article.byline?.let { "<p class=\"byline\">${esc(it)}</p>" }.orEmpty()
        // The base size is 18px times textScale. For example, textScale 1.25 gives 22.5px body
        // text, a 16.25px header and a 17.5px byline, and h1 is 1.6em of the body size, so every
        // size scales together.
        return """<!DOCTYPE html>
<html lang="it"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>
:root{color-scheme:${if (p.isDark) "dark" else "light"}}
html{-webkit-text-size-adjust:100%}
body{margin:0;padding:20px 20px 48px;background:${p.background};color:${p.text};
font:${18 * textScale}px/1.65 Georgia,'Noto Serif',serif;word-wrap:break-word}
main{max-width:680px;margin:0 auto}
header{font:600 ${13 * textScale}px/1.4 sans-serif;color:${p.subtle};text-transform:uppercase;letter-spacing:.04em}
h1{font-size:1.6em;line-height:1.2;margin:.4em 0 .3em;color:${p.text}}
h2,h3,h4{line-height:1.3}
.byline{font:${14 * textScale}px/1.4 sans-serif;color:${p.muted};margin:0 0 1.2em}
hr{border:0;border-top:1px solid ${p.divider};margin:1.5em 0}
header::after{content:"";display:block;width:40px;height:3px;margin-top:10px;background:${p.accent}}
img,video,figure{max-width:100%;height:auto;margin:0}
img.lead{display:block;width:100%;margin:0 0 1.2em}
figcaption,small{font-size:.8em;color:${p.muted}}
a{color:${p.link}}
blockquote{margin:1.2em 0;padding:0 0 0 1em;border-left:3px solid ${p.quote};color:${p.muted}}
pre,code{background:${p.codeBackground};font-size:.85em;border-radius:4px}
pre{padding:12px;overflow-x:auto}
table{border-collapse:collapse;max-width:100%;display:block;overflow-x:auto}
td,th{border:1px solid ${p.divider};padding:4px 8px}
::selection{background:${p.accent};color:${p.background}}
</style></head><body><main>
<header>$meta</header>
<h1>${esc(title)}</h1>
$byline
$lead
${article.contentHtml}
</main></body></html>"""
    }

    /**
     * & is replaced first so the entities produced by the later replacements are not escaped
     * twice. Single quotes stay as they are, which is enough for the double-quoted attributes and
     * text nodes that page writes.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;")
}
