/*
 * Formats epoch-millisecond timestamps as Italian text in the system zone: ago picks a relative
 * label from the elapsed minutes, and full gives an absolute day and time; both treat non-positive
 * input as absent.
 */
package app.solreto.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

internal object Format {
    private val dayFmt = DateTimeFormatter.ofPattern("d MMM, HH:mm", Locale.ITALIAN)
    private val timeFmt = DateTimeFormatter.ofPattern("HH:mm", Locale.ITALIAN)

    fun ago(ts: Long, now: Long = System.currentTimeMillis()): String {
        if (ts <= 0) return ""
        val min = (now - ts) / 60000
        val z = Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault())
        return when {
            // Future timestamps land here too.
            min < 1 -> "adesso"
            min < 60 -> "$min min fa"
            // Integer division: 150 minutes gives "2 h fa".
            min < 1440 -> "${min / 60} h fa"
            min < 2880 -> "ieri, ${timeFmt.format(z)}"
            else -> dayFmt.format(z)
        }
    }

    fun full(ts: Long): String? =
        if (ts <= 0) null else dayFmt.format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()))
}
