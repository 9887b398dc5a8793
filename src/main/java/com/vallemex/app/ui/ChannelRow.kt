/*
 * Pairs a live stream with its current and next programmes and an EPG-loaded flag.
 */
package com.vallemex.app.ui

import com.vallemex.app.data.LiveStream
import com.vallemex.app.data.Programme

data class ChannelRow(
    val stream: LiveStream,
    val now: Programme? = null,
    val next: Programme? = null,
    val epgLoaded: Boolean = false
)
