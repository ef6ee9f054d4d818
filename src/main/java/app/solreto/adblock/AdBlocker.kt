/*
 * Loads ad-block filter lists into a FilterEngine on a background coroutine and answers
 * URL-blocking and CSS-hiding queries from whichever engine is current. start() builds the first
 * engine, stores it, completes ready and publishes rule counts to status. update() downloads each
 * list, rebuilds and swaps the engine. The CSS caches are tied to the engine they came from, so a
 * rebuild invalidates them.
 */
package app.solreto.adblock

import android.content.Context
import android.util.Log
import app.solreto.data.Http
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the filter engine. The rule lists are read from previously downloaded
 * copies (or the bundled assets) and parsed on a background thread; update()
 * downloads fresh lists and rebuilds the engine.
 */
class AdBlocker(context: Context) {

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val dir = File(appContext.filesDir, "filters").apply { mkdirs() }
    private val prefs = appContext.getSharedPreferences("adblock", Context.MODE_PRIVATE)

    /**
     * Replaced whole on each build; volatile so query threads see the new engine without locking.
     */
    @Volatile var engine: FilterEngine? = null
        private set
    /**
     * Completed only by the build in start(); awaitEngine() waits on it.
     */
    private val ready = CompletableDeferred<FilterEngine>()

    /**
     * Seeds status with the last saved update time, 0 if none, before any engine exists.
     */
    private val _status = MutableStateFlow(
        AdBlockStatus(updatedAt = prefs.getLong("updatedAt", 0L))
    )
    val status: StateFlow<AdBlockStatus> = _status.asStateFlow()

    /** Parse the lists in the background. */
    fun start() {
        scope.launch {
            val e = build()
            engine = e
            ready.complete(e)
            publish(e)
        }
    }

    /** Suspends until the engine is parsed. */
    suspend fun awaitEngine(): FilterEngine = ready.await()

    /**
     * Returns false while no engine exists, so requests pass until parsing ends.
     */
    fun shouldBlock(url: String, pageUrl: String?) = engine?.shouldBlock(url, pageUrl) == true

    /** CSS injected for the whole page (generic element-hiding + scroll unlock). */
    fun genericCss(): String {
        val e = engine ?: return ""
        val cached = genericCache
        // Identity check against the current engine: after update() swaps engines the cached pair
        // no longer matches and the CSS is recomputed.
        if (cached != null && cached.first === e) return cached.second
        val css = e.genericCss() + SCROLL_UNLOCK_CSS
        genericCache = e to css
        return css
    }

    /** Site-specific hide rules for one page, cached per host. */
    fun specificCss(pageUrl: String): FilterEngine.SpecificCss {
        val e = engine ?: return FilterEngine.SpecificCss("", false)
        val host = FilterEngine.hostOf(pageUrl.lowercase()) ?: return FilterEngine.SpecificCss("", false)
        // Keyed by host, so all pages on one host share one entry.
        synchronized(cssCache) { cssCache[host] }?.let { return it }
        val raw = e.specificCss(pageUrl)
        // The scroll unlock is appended only when replacesGeneric is set; otherwise the engine's
        // result is kept as is.
        val sc = if (raw.replacesGeneric) raw.copy(css = raw.css + SCROLL_UNLOCK_CSS) else raw
        synchronized(cssCache) { cssCache[host] = sc }
        return sc
    }

    private fun build(): FilterEngine {
        val t0 = System.currentTimeMillis()
        val e = FilterEngine()
        for (fl in LISTS) {
            val txt = try {
                val f = File(dir, fl.file)
                // A downloaded copy is used only if it exists and exceeds 1000 bytes; otherwise
                // the bundled asset of the same name is read.
                if (f.exists() && f.length() > 1000) f.readText()
                else appContext.assets.open("filters/${fl.file}").bufferedReader().use { it.readText() }
            } catch (ex: Exception) {
                // An unreadable list is logged and skipped, and the engine is built from the rest.
                Log.w(TAG, "cannot read ${fl.file}", ex); continue
            }
            e.addList(txt)
        }
        Log.i(TAG, "filters loaded in ${System.currentTimeMillis() - t0} ms: " +
                "${e.networkRuleCount} network, ${e.cosmeticRuleCount} cosmetic")
        return e
    }

    private fun publish(e: FilterEngine, message: String? = null) {
        // Rereads updatedAt so a time saved by update() appears; updating is cleared on every
        // publish.
        _status.value = _status.value.copy(
            ready = true, networkRules = e.networkRuleCount,
            cosmeticRules = e.cosmeticRuleCount,
            updatedAt = prefs.getLong("updatedAt", 0L), updating = false, message = message
        )
    }

    /** Download the latest lists and rebuild. Returns true if at least one list was updated. */
    suspend fun update(): Boolean {
        _status.value = _status.value.copy(updating = true, message = null)
        var ok = 0
        withContext(Dispatchers.IO) {
            for (fl in LISTS) {
                try {
                    val res = Http.get(fl.url)
                    // Bodies of 1000 bytes or less are ignored and the existing file is kept,
                    // matching the threshold build() uses.
                    if (res.body.length > 1000) {
                        val dst = File(dir, fl.file)
                        val tmp = File(dir, fl.file + ".tmp")
                        // Written to a .tmp sibling and then renamed onto the real name rather
                        // than written in place.
                        tmp.writeText(res.body)
                        tmp.renameTo(dst)
                        ok++
                    }
                } catch (ex: Exception) {
                    Log.w(TAG, "update failed for ${fl.file}", ex)
                }
            }
        }
        // The timestamp advances only when at least one list was saved.
        if (ok > 0) prefs.edit().putLong("updatedAt", System.currentTimeMillis()).apply()
        // Rebuilds even when ok is 0, from whatever copies or assets exist.
        val e = withContext(Dispatchers.Default) { build() }
        engine = e
        // Cleared after the swap so hosts are recomputed against the new engine.
        synchronized(cssCache) { cssCache.clear() }
        // Full success is reported only when every list was saved; otherwise the count, e.g. 4 of
        // 6.
        publish(e, if (ok == LISTS.size) "Filtri aggiornati" else "Aggiornate $ok liste su ${LISTS.size}")
        return ok > 0
    }

    companion object {
        private const val TAG = "AdBlocker"
        /** Appended to the page CSS so pages that lock scrolling stay scrollable. */
        private const val SCROLL_UNLOCK_CSS =
            "\nhtml,body{overflow-y:auto!important}\n"

        /**
         * This order is the order lists are fetched in update() and added to the engine in
         * build().
         */
        val LISTS = listOf(
            FilterList("easylist.txt", "EasyList", "https://easylist.to/easylist/easylist.txt"),
            FilterList("easylistitaly.txt", "EasyList Italy", "https://easylist-downloads.adblockplus.org/easylistitaly.txt"),
            FilterList("easyprivacy.txt", "EasyPrivacy", "https://easylist.to/easylist/easyprivacy.txt"),
            FilterList("easylist-cookie.txt", "EasyList Cookie", "https://secure.fanboy.co.nz/fanboy-cookiemonster.txt"),
            FilterList("peterlowe-hosts.txt", "Peter Lowe", "https://pgl.yoyo.org/adservers/serverlist.php?hostformat=hosts&showintro=0&mimetype=plaintext"),
            FilterList("stevenblack-hosts.txt", "StevenBlack hosts", "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts"),
        )
    }

    @Volatile private var genericCache: Pair<FilterEngine, String>? = null

    // LRU cache: specific CSS keyed by host (cleared whenever the engine is rebuilt).
    private val cssCache = object : LinkedHashMap<String, FilterEngine.SpecificCss>(32, 0.75f, true) {
        // With access order on, get() moves a host to the end; a put that makes size 31 drops the
        // least recently used host.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, FilterEngine.SpecificCss>?) = size > 30
    }
}
