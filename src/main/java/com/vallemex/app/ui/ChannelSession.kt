package com.vallemex.app.ui

import com.vallemex.app.data.LiveStream

/**
 * Holds the channel list and position of the current playback session,
 * plus the recently watched channels.
 */
object ChannelSession {
    var channels: List<LiveStream> = emptyList()
    var index: Int = 0

    /** Most-recently-watched channels (max 15, newest first). Kept in memory only. */
    val recent: MutableList<LiveStream> = mutableListOf()

    /** Push a channel to the top of Recent, dedup by stream_id, cap at 15. */
    fun addRecent(ch: LiveStream) {
        // Removing any existing entry first moves a rewatched channel to the top instead of
        // listing it twice.
        recent.removeAll { it.stream_id == ch.stream_id }
        recent.add(0, ch)
        // The oldest entries are trimmed from the end until at most 15 remain.
        while (recent.size > 15) recent.removeAt(recent.size - 1)
    }
}
