package com.vallemex.app.data

/**
 * On-device XMLTV guide store. Downloads the given XMLTV sources once,
 * merges their programmes by channel id and keeps each channel's
 * programmes sorted by start time.
 */
object EpgStore {

    @Volatile private var loaded: Boolean = false
    @Volatile private var loading: Boolean = false
    @Volatile private var byChannel: Map<String, List<Programme>> = emptyMap()

    /** Returns the cached programmes for [channelId], or null if there are
     *  none for this channel. */
    fun programmesFor(channelId: String?): List<Programme>? {
        // A null or empty id never matches, and an empty list is reported as null.
        if (channelId.isNullOrEmpty()) return null
        val list = byChannel[channelId] ?: return null
        return list.takeIf { it.isNotEmpty() }
    }

    /** Drop the cache so the next [ensureLoaded] re-downloads. */
    fun invalidate() {
        loaded = false
        byChannel = emptyMap()
    }

    /**
     * Make sure the cache is populated for [sources]. Does nothing once
     * loaded or while a load is in progress. Sources that fail are skipped.
     */
    fun ensureLoaded(sources: List<String>) {
        // An empty source list leaves loaded false, so a later call with sources still loads.
        if (loaded || loading || sources.isEmpty()) return
        loading = true
        try {
            val merged = HashMap<String, MutableList<Programme>>()
            for (url in sources) {
                try {
                    for ((channel, programmes) in XmltvParser.fetchAndParse(url)) {
                        // Lists for a channel id found in several sources are concatenated, and
                        // duplicates are kept.
                        merged.getOrPut(channel) { ArrayList() }.addAll(programmes)
                    }
                } catch (e: Exception) {
                }
            }
            // Sort each channel's programmes by startMs so callers don't
            // have to.
            byChannel = merged.mapValues { (_, v) -> v.sortedBy { it.startMs } }
            // Set even if every source failed, so nothing re-downloads until invalidate.
            loaded = true
        } finally {
            // Cleared in finally, so an exception does not block later loads.
            loading = false
        }
    }
}
