/*
 * Wraps the listing array; Epg.parse treats a null response or null list as empty.
 */
package com.vallemex.app.data

data class EpgResponse(val epg_listings: List<EpgItem>? = null)
