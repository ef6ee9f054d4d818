/*
 * Keeps the app's settings in a private SharedPreferences file and exposes them as a read-only
 * StateFlow. The state is loaded once, at construction. update then applies a transform to the
 * current value, writes every field back, and publishes the result to collectors.
 */
package app.solreto.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * This must be declared after prefs, because load reads prefs during construction.
     */
    private val _state = MutableStateFlow(load())
    val state = _state.asStateFlow()

    private fun load(): AppSettings {
        val d = AppSettings()
        val saved = prefs.getString("order", null)
            ?.split(",")?.filter { FeedSources.byId(it) != null } ?: emptyList()
        // Saved ids unknown to FeedSources are dropped. Default sections missing from the saved
        // order are appended after it, so new sections appear at the end while the user's
        // arrangement is kept.
        val missing = d.sectionOrder.filter { it !in saved }
        return AppSettings(
            city = prefs.getString("city", d.city) ?: d.city,
            sectionOrder = saved + missing,
            hiddenSections = prefs.getStringSet("hidden", emptySet())!!.toSet(),
            disabledFeeds = prefs.getStringSet("disabledFeeds", emptySet())!!.toSet(),
            hiddenSources = prefs.getStringSet("hiddenSources", emptySet())!!.toSet(),
            textScale = prefs.getFloat("textScale", 1.0f),
            theme = runCatching { ThemeMode.valueOf(prefs.getString("theme", "SYSTEM")!!) }
                .getOrDefault(ThemeMode.SYSTEM),
            openReaderFirst = prefs.getBoolean("readerFirst", true),
        )
    }

    /**
     * Every field is rewritten on each call, not only the changed ones. apply() saves in the
     * background, while the flow value changes immediately.
     */
    fun update(f: (AppSettings) -> AppSettings) {
        val next = f(_state.value)
        prefs.edit()
            .putString("city", next.city)
            .putString("order", next.sectionOrder.joinToString(","))
            .putStringSet("hidden", next.hiddenSections)
            .putStringSet("disabledFeeds", next.disabledFeeds)
            .putStringSet("hiddenSources", next.hiddenSources)
            .putFloat("textScale", next.textScale)
            .putString("theme", next.theme.name)
            .putBoolean("readerFirst", next.openReaderFirst)
            .apply()
        _state.value = next
    }
}
