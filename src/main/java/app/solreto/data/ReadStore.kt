package app.solreto.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** IDs de historias ya abiertas, persistidos en SharedPreferences
 *  entre reinicios. */
class ReadStore(context: Context) {

    private val prefs = context.getSharedPreferences("read", Context.MODE_PRIVATE)

    /**
     * Read back in the order the ids were marked ("order"); a string set keeps no order, so the
     * older "ids" set is only read until the first id is marked. Copied with toSet() because the
     * set returned by SharedPreferences must not be modified.
     */
    private val _ids = MutableStateFlow(
        prefs.getString("order", null)?.split('\n')?.toSet() ?: prefs.getStringSet("ids", emptySet())!!.toSet()
    )

    val ids: StateFlow<Set<String>> = _ids.asStateFlow()

    /** Marca una historia como leída, actualiza el flujo y persiste.
     *  Pasados 3000 IDs se conservan solo los últimos 2000. */
    fun markRead(id: String) {
        if (id in _ids.value) return
        var next = _ids.value + id
        // The 3001st id trims the set to the last 2000 marked.
        if (next.size > 3000) next = next.toList().takeLast(2000).toSet()
        _ids.value = next
        prefs.edit().putString("order", next.joinToString("\n")).apply()
    }
}
