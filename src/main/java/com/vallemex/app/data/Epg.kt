package com.vallemex.app.data

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Helpers for short-EPG listings ("now playing" + next programmes). */
object Epg {

    /**
     * One shared formatter. timeRange resets its zone before each use, so a changed zone applies
     * without rebuilding it.
     */
    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    /** Time zone in which EPG times are rendered; defaults to the device's zone. See [applyZone]. */
    var zone: TimeZone = TimeZone.getDefault()

    /** Set the rendering zone. Pass null or "" for the device default. */
    fun applyZone(id: String?) {
        zone = if (id.isNullOrBlank()) TimeZone.getDefault()
        else try {
            // An unknown id gives GMT rather than throwing, so the fallback below runs only if
            // this call itself throws.
            TimeZone.getTimeZone(id)
        } catch (e: Exception) {
            TimeZone.getDefault()
        }
    }

    /** "19:00 – 21:00" in the current [zone]. */
    fun timeRange(p: Programme): String {
        timeFmt.timeZone = zone
        return "${timeFmt.format(Date(p.startMs))} – ${timeFmt.format(Date(p.stopMs))}"
    }

    fun parse(resp: EpgResponse?): List<Programme> =
        (resp?.epg_listings ?: emptyList())
            .mapNotNull { item ->
                // Listing timestamps are epoch seconds.
                val start = item.start_timestamp?.toLongOrNull()
                val stop = item.stop_timestamp?.toLongOrNull()
                // Items with a missing or non-numeric timestamp are dropped, not guessed.
                if (start == null || stop == null) return@mapNotNull null
                // Seconds to milliseconds, e.g. 1700000000 becomes 1700000000000.
                Programme(decode(item.title), decode(item.description), start * 1000L, stop * 1000L)
            }
            .sortedBy { it.startMs }

    /** The programme airing at the device's current time, falling back to the next one. */
    fun nowPlaying(programmes: List<Programme>): Programme? {
        val now = System.currentTimeMillis()
        // Order matters: airing now, else the first not yet ended (the earliest upcoming if
        // sorted, as parse returns), else the first entry. An empty list gives null.
        return programmes.firstOrNull { it.startMs <= now && now < it.stopMs }
            ?: programmes.firstOrNull { it.stopMs > now }
            ?: programmes.firstOrNull()
    }

    private fun decode(s: String?): String {
        if (s.isNullOrEmpty()) return ""
        return try {
            // Input that fails to decode is caught below and kept verbatim.
            String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8).trim()
        } catch (e: Exception) {
            s // not base64 — use as-is
        }
    }
}
