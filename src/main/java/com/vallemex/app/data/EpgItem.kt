/*
 * One listing as nullable strings; Epg.parse keeps only items whose start/stop timestamps parse as
 * epoch seconds.
 */
package com.vallemex.app.data

data class EpgItem(
    val title: String? = null,
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    val start_timestamp: String? = null,
    val stop_timestamp: String? = null,
)
