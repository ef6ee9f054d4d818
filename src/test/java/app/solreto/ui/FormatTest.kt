/*
 * Checks how Format.ago words the gap between a timestamp and now, and how Routes.forSection maps
 * section keys to tabs. The default time zone is set to UTC for the test and restored in finally.
 */
package app.solreto.ui

import java.time.Instant
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class FormatTest {
    @Test
    fun agoBranches() {
        val tz = TimeZone.getDefault()
        // Under UTC the clock times in the expected strings match the "Z" instant below on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        try {
            val now = Instant.parse("2026-12-17T12:00:00Z").toEpochMilli()
            val min = 60_000L
            // Future times read "adesso". "ieri" covers 1440 up to 2879 minutes back, not a
            // calendar day: 2879 min before 17 Dec 12:00 is 15 Dec 12:01, yet it is expected as
            // "ieri, 12:01". 2880 min switches to the day-month form.
            for ((ago, text) in listOf(
                -min to "adesso", 59_000L to "adesso", min to "1 min fa", 59 * min to "59 min fa", 60 * min to "1 h fa",
                1439 * min to "23 h fa", 1440 * min to "ieri, 12:00", 2879 * min to "ieri, 12:01", 2880 * min to "15 dic, 12:00",
            )) assertEquals(text, Format.ago(now - ago, now))
            // A timestamp of zero or below gives an empty string.
            assertEquals("", Format.ago(0, now))
            assertEquals("", Format.ago(-5, now))
        } finally {
            TimeZone.setDefault(tz)
        }
    }

    @Test
    fun tabRoutesForSections() {
        assertEquals(
            listOf(Routes.HOME, Routes.ITALY, Routes.LOCAL, Routes.WORLD, null),
            listOf("top", "italy", "local", "world", "business").map(Routes::forSection),
        )
    }
}
