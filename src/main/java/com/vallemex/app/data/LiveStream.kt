/*
 * Holds one live channel record; every field is nullable with a null default, so any may be
 * absent.
 */
package com.vallemex.app.data

data class LiveStream(
    val num: Int? = null,
    val name: String? = null,
    val stream_id: Long? = null,
    val stream_icon: String? = null,
    val epg_channel_id: String? = null,
    val category_id: String? = null,
    val tv_archive: Int? = null,
    val tv_archive_duration: Int? = null,
)
