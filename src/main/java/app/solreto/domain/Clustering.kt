package app.solreto.domain

import app.solreto.model.Article
import app.solreto.model.FeedItem
import app.solreto.model.Story
import java.security.MessageDigest

/** One section's fetched items: Google News (ranked) and direct feeds (unranked). */
data class SectionItems(val sectionId: String, val google: List<FeedItem>, val direct: List<FeedItem>)

object Clustering {

    /**
     * Google items become stories (item + its related articles), ranked by feed position; direct
     * items become one-article stories ranked after every Google story of their section. The same
     * lead link in several sections gives one story with a rank in each.
     */
    fun cluster(sections: List<SectionItems>): List<Story> {
        val byId = LinkedHashMap<String, Story>()
        for (sec in sections) {
            sec.google.forEachIndexed { i, item -> add(byId, item, item.googleRelated, sec.sectionId, i) }
            sec.direct.forEach { add(byId, it, emptyList(), sec.sectionId, sec.google.size) }
        }
        return byId.values.toList()
    }

    private fun add(byId: MutableMap<String, Story>, item: FeedItem, related: List<Article>, section: String, rank: Int) {
        val id = storyId(item.link)
        val old = byId[id]
        if (old != null) {
            val best = minOf(rank, old.ranks[section] ?: rank)
            byId[id] = old.copy(ranks = old.ranks + (section to best))
            return
        }
        val lead = Article(item.title, item.source, item.link, item.published, item.imageUrl, item.snippet)
        val articles = (listOf(lead) + related).distinctBy { it.url }
        byId[id] = Story(
            id = id,
            title = item.title,
            published = articles.maxOf { it.published },
            imageUrl = articles.firstNotNullOfOrNull { it.imageUrl },
            ranks = mapOf(section to rank),
            articles = articles,
        )
    }

    /** Stable id: first 16 hex digits of the SHA-1 of the lead link. */
    fun storyId(link: String): String =
        MessageDigest.getInstance("SHA-1").digest(link.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)
}
