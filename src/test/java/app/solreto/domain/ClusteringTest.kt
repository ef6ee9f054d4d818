/*
 * Checks how Clustering.cluster merges per-section feed items into stories and how
 * NewsState.section orders and filters them. Each SectionItems holds a section id, its Google
 * items and its direct-feed items. Items sharing a link across sections become one story with a
 * rank in each section.
 */
package app.solreto.domain

import app.solreto.data.NewsState
import app.solreto.model.Article
import app.solreto.model.FeedItem
import app.solreto.model.Story
import org.junit.Assert.assertEquals
import org.junit.Test

class ClusteringTest {
    /**
     * Titles are derived from the link, so each link gives its own title.
     */
    private fun item(link: String, published: Long = 0, image: String? = null, related: List<Article> = emptyList()) =
        FeedItem("T $link", "S", link, published, image, null, related)

    @Test
    fun clustersSectionsIntoRankedStories() {
        val a = "https://news.google.com/rss/articles/A"
        val related = listOf(Article("T $a", "S", a), Article("R1", "P", "r1", 50, "r1.jpg"), Article("R2", "Q", "r2", 9, "r2.jpg"))
        val stories = Clustering.cluster(listOf(
            SectionItems("top", listOf(item(a, 10, related = related), item("b")), listOf(item("d1", 5), item("d2"), item("b"))),
            SectionItems("italy", listOf(item("c"), item("d1"), item(a)), emptyList()),
        ))
        // Stories come out in first-seen order: top's Google items, then top's direct items, then
        // italy's new item c.
        assertEquals(listOf("T $a", "T b", "T d1", "T d2", "T c"), stories.map { it.title })
        // Direct items all share the rank after the last Google item, so d1 and d2 both get top 2.
        // The repeated b keeps its Google rank 1.
        assertEquals(
            listOf(mapOf("top" to 0, "italy" to 2), mapOf("top" to 1), mapOf("top" to 2, "italy" to 1), mapOf("top" to 2), mapOf("italy" to 0)),
            stories.map { it.ranks },
        )
        val s = stories[0]
        assertEquals("122d9a25317c071c", s.id)
        // Related articles follow the lead, with the entry repeating the lead's URL merged away.
        // The story takes the newest time, 50 out of 10, 50 and 9, and the first image found.
        assertEquals(listOf(a, "r1", "r2"), s.articles.map { it.url })
        assertEquals(50L, s.published)
        assertEquals("r1.jpg", s.imageUrl)
    }

    @Test
    fun sectionOrdersByRankThenNewestAndDropsHiddenSources() {
        // section() lists only stories ranked in that section, by rank, with newer stories first
        // on a tie. A hidden source is removed from every story, and a story left with no sources
        // is dropped.
        fun story(id: String, rank: Int, published: Long, vararg sources: String) =
            Story(id, id, published, null, mapOf("top" to rank), sources.map { Article(id, it, "$id/$it") })
        val st = NewsState(listOf(
            story("old", 2, 1, "ANSA"), story("new", 2, 9, "Il Post", "ANSA"), story("lead", 0, 0, "Rai"),
            Story("other", "other", 5, null, mapOf("world" to 0), listOf(Article("o", "ANSA", "o"))),
        ))
        assertEquals(listOf("lead", "new", "old"), st.section("top").map { it.id })
        val hidden = st.section("top", setOf("ANSA"))
        assertEquals(listOf("lead", "new"), hidden.map { it.id })
        assertEquals(listOf("Il Post"), hidden[1].sources)
    }
}
