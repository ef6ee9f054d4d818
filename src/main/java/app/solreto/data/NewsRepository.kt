package app.solreto.data

import android.content.Context
import android.util.Log
import app.solreto.domain.Clustering
import app.solreto.domain.SectionItems
import app.solreto.model.Article
import app.solreto.model.FeedItem
import app.solreto.model.Story
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

/**
 * Owns fetching + clustering + images, and exposes state as [StateFlow].
 *
 * Responsibilities, all in one place:
 *  • read settings, fan out per-section fetches, cluster, publish;
 *  • skip tabs the user disabled (no network even attempted);
 *  • serve a disk cache immediately on launch;
 *  • enrich clusters with a hero image, concurrently, after the list renders.
 *
 * Errors are isolated per feed — one dead outlet can't blank the app.
 */
class NewsRepository(
    private val context: Context,
    private val settings: SettingsStore,
    private val resolver: GoogleNewsResolver,
) {
    /**
     * SupervisorJob keeps one failed child, such as a cache load or an enrichment pass, from
     * cancelling the scope, so later refreshes can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cacheFile = File(context.filesDir, "stories.json")

    private val _state = MutableStateFlow(NewsState())
    val state: StateFlow<NewsState> = _state.asStateFlow()

    // Guards refresh() so rapid triggers never overlap; a second call waits
    // for the one in flight.
    private val refreshMutex = Mutex()

    /** Disk image cache (resolved og:image URL per story id). An empty string
     *  means "confirmed: no image" so the story isn't enriched again. */
    private val imagePrefs = context.getSharedPreferences("story_images", Context.MODE_PRIVATE)

    init {
        // Show whatever we last fetched instantly, unless a refresh already
        // filled the list.
        scope.launch {
            // A missing or corrupt cache file gives null here. The isEmpty check stops the cache
            // from overwriting a refresh that finished first.
            runCatching { loadCache() }.getOrNull()?.let { cached ->
                if (_state.value.stories.isEmpty()) {
                    // Apply cached image URLs so cards show their pictures
                    // while the fresh list loads.
                    _state.value = cached.copy(stories = cached.stories.map(::withCachedImage))
                }
            }
        }

        // When the resolver's consent version changes, cards that failed
        // image enrichment may now resolve — clear those negatives (not real
        // hits) and retry. drop(1) skips the current value.
        scope.launch {
            resolver.consentVersion
                .drop(1)
                .collect {
                    // Only the "" negatives are removed. Resolved URLs stay, so only stories that
                    // had no image are tried again.
                    val negatives = imagePrefs.all.filterValues { it == "" }.keys
                    val editor = imagePrefs.edit()
                    negatives.forEach { editor.remove(it) }
                    editor.apply()
                    startImageEnrichment()
                }
        }
    }

    /** Fire-and-forget refresh used by lifecycle/permission triggers. */
    fun refreshAsync() {
        scope.launch { refresh() }
    }

    /**
     * Fetch news. Returns normally when it finishes — loading/error state is
     * published via [state], but any exception is caught and surfaced into
     * `error`, so callers (e.g. pull-to-refresh) never crash. If the network
     * yields nothing at all we KEEP the previous list on screen and just show
     * an error, rather than blanking or faking data.
     */
    suspend fun refresh() = refreshMutex.withLock {
        // This runs inside the mutex, so a queued refresh sets loading only after the previous one
        // has finished.
        _state.update { it.copy(loading = true, error = null) }
        try {
            val freshStories = fetchAndCluster()
            if (freshStories.isEmpty()) {
                // error() throws IllegalStateException. The catch below turns this message into
                // the error text and leaves the old stories in place.
                error("Nessuna notizia ricevuta: controlla la connessione")
            }
            _state.value =
                NewsState(
                    stories = freshStories.map(::withCachedImage), // reuse cached images if any
                    loading = false,
                    error = null,
                    updatedAt = System.currentTimeMillis(),
                )
            // The new list is saved before image enrichment starts. Enrichment saves again once
            // its pass ends.
            saveCache(_state.value)
            startImageEnrichment()
        } catch (e: Exception) {
            Log.w(TAG, "refresh failed", e)
            // Keep the previous stories on screen; only surface the error.
            _state.update { it.copy(loading = false, error = e.message ?: "Errore di rete") }
        }
    }

    private suspend fun fetchAndCluster(): List<Story> = coroutineScope {
        val s = settings.state.value
        // Hidden sections are dropped here, so none of their feeds are requested.
        val sections = FeedSources.sections.filter { it.id !in s.hiddenSections }

        val perSection =
            sections.map { section ->
                async {
                    val googleUrl = section.googleUrl(s.city)

                    // Google News: fetched in full and handed to the clusterer.
                    val googleJob =
                        async {
                            fetchFeed(googleUrl, "Google News")
                        }

                    // Direct feeds: merge for the feed view (no clustering),
                    // newest first, capped so a chatty outlet can't flood
                    // one section.
                    val directJobs =
                        section.directFeeds.filter { f -> f.id !in s.disabledFeeds }.map { feed ->
                            async { recentDirect(fetchFeed(feed.url, feed.name)) }
                        }

                    // fetchFeed catches its own exceptions, so one failing feed cannot cancel the
                    // other fetches in this section.
                    SectionItems(section.id, googleJob.await(), directJobs.awaitAll().flatten())
                }
            }.awaitAll()

        // Clustering is CPU work, so it runs on Default rather than IO.
        withContext(Dispatchers.Default) { Clustering.cluster(perSection) }
    }

    // Items from the last 24 hours plus undated ones (published == 0).
    private fun recentDirect(items: List<FeedItem>): List<FeedItem> {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day back from now.
        val dayAgo = System.currentTimeMillis() - 24L * 60 * 60 * 1000
        // Undated items (0) sort after all dated ones. The 30-item cap is per feed, not per
        // section.
        return items.filter { it.published == 0L || it.published > dayAgo }
            .sortedByDescending { it.published }
            .take(30)
    }

    private suspend fun fetchFeed(url: String, source: String): List<FeedItem> =
        try {
            RssParser.parse(Http.get(url).body, source)
        } catch (e: Exception) {
            Log.w(TAG, "feed failed: $url", e)
            emptyList() // isolate per-feed failures
        }

    /** Apply a previously resolved image URL to a story (local only, no IO). */
    private fun withCachedImage(s: Story): Story =
        if (s.imageUrl != null) s else imagePrefs.getString(s.id, null)?.takeIf { it.isNotEmpty() }
            ?.let { s.copy(imageUrl = it) } ?: s

    private var enrichJob: Job? = null

    /**
     * Resolve hero images in the background, visible sections first and capped.
     * New loads cancel any pass still running. Each found URL is applied to the
     * matching story by its id.
     */
    private fun startImageEnrichment() {
        // Only one pass runs at a time. A new load cancels the old pass, and stories it never
        // reached stay without a cache entry.
        enrichJob?.cancel()
        enrichJob =
            scope.launch {
                val sections = settings.state.value.visibleSections
                // Candidates: the top 6 stories of each visible section first,
                // then the top 10.
                val candidates = LinkedHashSet<Story>()
                // The set keeps insertion order, which is the launch order. With 3 sections that
                // is up to 18 top-6 stories, then items 7 to 10 of each (up to 12 more).
                for (sec in sections) {
                    _state.value.section(sec.id).take(6).forEach(candidates::add)
                }
                for (sec in sections) {
                    _state.value.section(sec.id).take(10).forEach(candidates::add)
                }
                // At most 3 publisher pages are fetched at once.
                val gate = Semaphore(3)
                // Only stories with NO cached answer at all get resolved;
                // "" means no image was found and is not retried on refresh.
                candidates
                    .filter { it.imageUrl == null && !imagePrefs.contains(it.id) }
                    .map { candidate ->
                        launch {
                            gate.withPermit {
                                // A publisher link is preferred over a Google News one. first()
                                // requires the story to have at least one article.
                                val best = candidate.articles.firstOrNull { !RssParser.isGoogleNews(it.url) }
                                    ?: candidate.articles.first()
                                // Any failure in resolving or fetching counts as "no image" and is
                                // cached as "". A cancelled pass rethrows and caches nothing.
                                val found = runCatching { findImage(best) }
                                    .onFailure { if (it is CancellationException) throw it }.getOrNull()
                                // Cache negatives too ("" = no image) so they
                                // aren't fetched again on every refresh.
                                imagePrefs.edit().putString(candidate.id, found ?: "").apply()
                                if (found != null) {
                                    // Merge into current state atomically so newer
                                    // section updates aren't clobbered.
                                    _state.update { st ->
                                        st.copy(
                                            stories =
                                                st.stories.map {
                                                    // Stories are matched by id, not position, so the
                                                    // merge still works after a newer refresh. If the
                                                    // story is gone, nothing changes.
                                                    if (it.id == candidate.id) {
                                                        it.copy(
                                                            imageUrl = found,
                                                        )
                                                    } else {
                                                        it
                                                    }
                                                },
                                        )
                                    }
                                }
                            }
                        }
                    }.forEach { it.join() }
                // This runs only after every launched lookup has joined.
                saveCache(_state.value) // persist freshly found images
                // Keep the image cache from growing without bound.
                if (imagePrefs.all.size > 5000) imagePrefs.edit().clear().apply()
            }
    }

    /**
     * Find a hero image for an article: resolve the Google News link to the
     * publisher URL, fetch that page and read its og:image / twitter:image.
     * Returns null when none is found.
     */
    private suspend fun findImage(article: Article): String? {
        // Returns null without any page fetch when the link cannot be resolved.
        val target = resolver.resolve(article.url, allowSlow = true) ?: return null
        // Passing target as the base URI lets absUrl turn relative image paths into absolute ones.
        val doc = Jsoup.parse(Http.get(target).body, target)
        val og =
            doc.selectFirst(
                "meta[property=og:image], meta[name=og:image], " +
                    "meta[name=twitter:image], meta[property=twitter:image]",
            )?.absUrl("content")
        // absUrl returns "" when it cannot build an absolute URL. The http prefix check drops that
        // and non-http schemes.
        return og?.takeIf { it.startsWith("http") }
    }

    // ---- disk cache ---------------------------------------------------------

    private suspend fun saveCache(state: NewsState) = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        state.stories.forEach { s ->
            arr.put(
                JSONObject().apply {
                    // These keys, and the short article keys below, must match the ones loadCache
                    // reads.
                    put("id", s.id)
                    put("title", s.title)
                    put("published", s.published)
                    // A null image is stored as "" and read back as null through ifEmpty.
                    put("image", s.imageUrl ?: "")
                    put("ranks", JSONObject(s.ranks))
                    put("articles", JSONArray().also { a ->
                        s.articles.forEach {
                            a.put(
                                JSONObject().apply {
                                    put("t", it.title)
                                    put("s", it.source)
                                    put("u", it.url)
                                    put("p", it.published)
                                    put("i", it.imageUrl ?: "")
                                    put("d", it.summary ?: "")
                                },
                            )
                        }
                    })
                },
            )
        }
        val root = JSONObject().put("updatedAt", state.updatedAt).put("stories", arr)
        // Writing to a temp file and then renaming means a reader sees either the old file or the
        // new one, never a half-written one.
        // Refresh and enrichment both save; the lock keeps them from writing the temp file at once.
        synchronized(cacheFile) {
            val tmp = File("${cacheFile.path}.tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(cacheFile) // atomic-ish replace
        }
    }

    private fun loadCache(): NewsState? {
        if (!cacheFile.exists()) return null
        // Malformed JSON or a missing required key throws. The caller in init turns that into
        // null.
        val root = JSONObject(cacheFile.readText())
        val arr = root.getJSONArray("stories")
        val list =
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val ranksObj = o.getJSONObject("ranks")
                val artArr = o.getJSONArray("articles")
                Story(
                    id = o.getString("id"),
                    title = o.getString("title"),
                    published = o.getLong("published"),
                    imageUrl = o.optString("image").ifEmpty { null },
                    ranks = ranksObj.keys().asSequence().associateWith { ranksObj.getInt(it) },
                    articles =
                        (0 until artArr.length()).map { j ->
                            val a = artArr.getJSONObject(j)
                            // The arguments are positional: title, source, url, published, image,
                            // summary, the same order saveCache writes them.
                            Article(
                                a.getString("t"),
                                a.getString("s"),
                                a.getString("u"),
                                a.getLong("p"),
                                a.optString("i").ifEmpty { null },
                                a.optString("d").ifEmpty { null },
                            )
                        },
                )
            }
        // optLong gives 0 when updatedAt is absent.
        return NewsState(stories = list, updatedAt = root.optLong("updatedAt"))
    }

    companion object {
        private const val TAG = "NewsRepository"
    }
}
