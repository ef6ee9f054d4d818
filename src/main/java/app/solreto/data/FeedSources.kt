/*
 * Holds the fixed catalogue of news sections, each pairing a function that builds a Google News
 * RSS URL with a list of publisher feeds. Private helpers build those URLs: topic and geo make
 * Google News paths that share one query string, and ansa derives a feed file from a section path.
 * AppSettings uses this list for its default section order and maps stored ids back to sections
 * through byId.
 */
package app.solreto.data

import java.net.URLEncoder

object FeedSources {

    /**
     * These section ids are also used outside this object; AppSettings.sectionLabel compares
     * against LOCAL before showing the city in place of the label.
     */
    const val TOP = "top"
    const val LOCAL = "local"

    /**
     * Query string appended to every Google News URL built here, the top-stories one included.
     */
    private const val LOCALE = "hl=it&gl=IT&ceid=IT:it"
    private const val GN = "https://news.google.com/rss"

    /**
     * For example, topic("WORLD") gives the headlines/section/topic/WORLD path followed by the
     * shared query string.
     */
    private fun topic(t: String) = "$GN/headlines/section/topic/$t?$LOCALE"

    /**
     * Repeats the last path segment as the file name, so ansa("cronaca") ends in
     * cronaca/cronaca_rss.xml; a path without '/' is used whole as that segment.
     */
    private fun ansa(path: String) =
        "https://www.ansa.it/sito/notizie/$path/${path.substringAfterLast('/')}_rss.xml"

    /**
     * Builds the local-news URL from the city that the LOCAL section's googleUrl receives.
     */
    private fun geo(city: String): String {
        // URLEncoder uses form encoding, which turns spaces into '+', and swapping them for %20
        // suits a path segment, so " Reggio Emilia " becomes Reggio%20Emilia. A literal '+' in the
        // name is already encoded as %2B, so the replace leaves it alone.
        val enc = URLEncoder.encode(city.trim(), "UTF-8").replace("+", "%20")
        return "$GN/headlines/section/geo/$enc?$LOCALE"
    }

    /**
     * This list order is the default section order in AppSettings. Each googleUrl receives the city,
     * but only LOCAL uses it. AppSettings.sectionLabel replaces LOCAL's fixed label with the city
     * when one is set.
     */
    val sections = listOf(
        Section(
            id = TOP, label = "Prima pagina", googleUrl = { "$GN?$LOCALE" },
            directFeeds = listOf(
                DirectFeed("ansa_top", "ANSA", "https://www.ansa.it/sito/ansait_rss.xml"),
                DirectFeed("sky_top", "Sky TG24", "https://tg24.sky.it/rss/tg24.xml"),
                DirectFeed("rep_top", "la Repubblica", "https://www.repubblica.it/rss/homepage/rss2.0.xml"),
                DirectFeed("cor_top", "Corriere della Sera", "https://xml2.corriereobjects.it/rss/homepage.xml")
            )
        ),
        Section(
            id = "italy", label = "Italia", googleUrl = { topic("NATION") },
            directFeeds = listOf(
                DirectFeed("ansa_cronaca", "ANSA", ansa("cronaca")),
                DirectFeed("ansa_politica", "ANSA", ansa("politica")),
                DirectFeed("post_italia", "Il Post", "https://www.ilpost.it/italia/feed/")
            )
        ),
        Section(
            id = "world", label = "Mondo", googleUrl = { topic("WORLD") },
            directFeeds = listOf(
                DirectFeed("ansa_mondo", "ANSA", ansa("mondo")),
                DirectFeed("post_mondo", "Il Post", "https://www.ilpost.it/mondo/feed/"),
                DirectFeed("rep_esteri", "la Repubblica", "https://www.repubblica.it/rss/esteri/rss2.0.xml"),
                DirectFeed("cor_esteri", "Corriere della Sera", "https://xml2.corriereobjects.it/rss/esteri.xml")
            )
        ),
        Section(
            id = LOCAL, label = "Roma", googleUrl = { city -> geo(city) },
            directFeeds = listOf(
                DirectFeed("ansa_lazio", "ANSA Lazio", "https://www.ansa.it/lazio/notizie/lazio_rss.xml"),
                DirectFeed("messaggero_roma", "Il Messaggero", "https://www.ilmessaggero.it/rss/roma.xml")
            )
        ),
        Section(
            id = "business", label = "Economia", googleUrl = { topic("BUSINESS") },
            directFeeds = listOf(
                DirectFeed("ansa_economia", "ANSA", ansa("economia")),
                DirectFeed("post_economia", "Il Post", "https://www.ilpost.it/economia/feed/"),
                DirectFeed("rep_economia", "la Repubblica", "https://www.repubblica.it/rss/economia/rss2.0.xml")
            )
        ),
        Section(
            id = "tech", label = "Tecnologia", googleUrl = { topic("TECHNOLOGY") },
            directFeeds = listOf(
                DirectFeed("ansa_tech", "ANSA", ansa("tecnologia")),
                DirectFeed("post_tech", "Il Post", "https://www.ilpost.it/tecnologia/feed/")
            )
        ),
        Section(
            id = "sport", label = "Sport", googleUrl = { topic("SPORTS") },
            directFeeds = listOf(
                DirectFeed("ansa_sport", "ANSA", ansa("sport")),
                DirectFeed("gazzetta", "La Gazzetta dello Sport", "https://www.gazzetta.it/rss/home.xml"),
                DirectFeed("post_sport", "Il Post", "https://www.ilpost.it/sport/feed/")
            )
        ),
        Section(
            id = "science", label = "Scienza", googleUrl = { topic("SCIENCE") },
            directFeeds = listOf(
                DirectFeed("post_scienza", "Il Post", "https://www.ilpost.it/scienza/feed/")
            )
        ),
        Section(id = "health", label = "Salute", googleUrl = { topic("HEALTH") }),
        Section(id = "entertainment", label = "Spettacoli", googleUrl = { topic("ENTERTAINMENT") })
    )

    /**
     * Recomputed on each read by flattening the directFeeds of every section, in catalogue order.
     */
    val allDirectFeeds: List<DirectFeed> get() = sections.flatMap { it.directFeeds }

    /**
     * Linear search that returns the first section with that id, or null for an unknown id;
     * AppSettings.visibleSections relies on that null to drop ids that are not in the catalogue.
     */
    fun byId(id: String): Section? = sections.firstOrNull { it.id == id }
}
