package com.vallemex.app.data

import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Client of the server's Xtream-style player API. Calls block, so callers run them on
 * Dispatchers.IO; an HTTP failure throws.
 */
class XtreamRepository(server: String, username: String, password: String) {

    private val base = server.trimEnd('/')
    private val user = enc(username)
    private val pass = enc(password)
    private val gson = Gson()

    /** The player API with no action is the login. */
    fun login(): LoginResponse = get("", LoginResponse::class.java)

    fun liveCategories(): List<Category> =
        get("&action=get_live_categories", Array<Category>::class.java).toList()

    /** A null [categoryId] lists every category's streams. */
    fun liveStreams(categoryId: String?): List<LiveStream> =
        get("&action=get_live_streams" + (categoryId?.let { "&category_id=${enc(it)}" } ?: ""),
            Array<LiveStream>::class.java).toList()

    fun shortEpg(streamId: Long, limit: Int): EpgResponse =
        get("&action=get_short_epg&stream_id=$streamId&limit=$limit", EpgResponse::class.java)

    fun fullEpg(streamId: Long): EpgResponse =
        get("&action=get_simple_data_table&stream_id=$streamId", EpgResponse::class.java)

    fun streamUrl(streamId: Long): String = "$base/live/$user/$pass/$streamId.ts"

    /** The start is written in UTC, the zone in which the server reads it back. */
    fun catchupUrl(streamId: Long, startMs: Long, durationMin: Int): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return "$base/timeshift/$user/$pass/$durationMin/${fmt.format(Date(startMs))}/$streamId.ts"
    }

    private fun <T> get(query: String, type: Class<T>): T {
        val conn = URL("$base/player_api.php?username=$user&password=$pass$query").openConnection() as HttpURLConnection
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            return conn.inputStream.reader().use { gson.fromJson(it, type) } ?: throw IOException("empty reply")
        } finally {
            conn.disconnect()
        }
    }

    /** A space is written %20, not "+", because the credentials also go into stream URL paths. */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
