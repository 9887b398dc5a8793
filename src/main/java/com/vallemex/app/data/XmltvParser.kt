/*
 * Downloads an XMLTV guide over HTTP and turns it into programme lists keyed by channel id.
 * fetchAndParse opens the connection and requires a 200 reply. It wraps the body in a gzip
 * inflater when the server reports gzip or the path ends in ".gz", then hands the stream to parse,
 * and disconnects whether parsing succeeds or throws. parse walks the pull-parser events, keeping
 * the current programme's channel, times, title and description in local variables that each
 * programme start tag resets, and adds one Programme at each programme end tag. time turns the
 * XMLTV timestamp text into epoch milliseconds.
 */
package com.vallemex.app.data

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

/** Reads XMLTV guide sources for [EpgStore]. */
object XmltvParser {

    /**
     * Downloads the XMLTV document at [url] (inflating a gzip body) and returns each channel id's
     * programmes. Blocking; a failed download throws.
     */
    fun fetchAndParse(url: String): Map<String, List<Programme>> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            // Only the part before '?' is checked, so a URL such as "guide.xml.gz?key=1" still
            // counts as gzip even when the server sends no Content-Encoding header.
            val gzip = conn.contentEncoding == "gzip" || url.substringBefore('?').endsWith(".gz")
            // use closes the stream, and with it the inflater, even when parse throws.
            return (if (gzip) GZIPInputStream(conn.inputStream) else conn.inputStream).use { parse(it) }
        } finally {
            conn.disconnect()
        }
    }

    /** A programme whose start or stop can't be read is skipped. */
    private fun parse(input: InputStream): Map<String, List<Programme>> {
        val parser = Xml.newPullParser()
        // A null encoding lets the pull parser work out the encoding from the document itself.
        parser.setInput(input, null)
        val out = HashMap<String, MutableList<Programme>>()
        var channel: String? = null
        var start: Long? = null
        var stop: Long? = null
        var title = ""
        var desc = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // nextText reads up to and including the element's end tag, so the loop resumes after
            // it. A title or desc outside any programme is overwritten by the next programme start
            // tag before it can be stored.
            if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                "programme" -> {
                    channel = parser.getAttributeValue(null, "channel")
                    start = time(parser.getAttributeValue(null, "start"))
                    stop = time(parser.getAttributeValue(null, "stop"))
                    title = ""
                    desc = ""
                }
                "title" -> title = parser.nextText().trim()
                "desc" -> desc = parser.nextText().trim()
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                // A programme with no channel attribute or an unreadable start or stop is dropped,
                // while an empty title or description is kept. Each channel's list keeps document
                // order.
                if (channel != null && start != null && stop != null) {
                    out.getOrPut(channel) { ArrayList() }.add(Programme(title, desc, start, stop))
                }
            }
        }
        return out
    }

    /** "20240101190000 +0200" to epoch milliseconds, honouring the offset; null if unreadable. */
    private fun time(s: String?): Long? {
        if (s.isNullOrEmpty()) return null
        return try {
            // The pattern requires the numeric offset after a space, so a timestamp without one
            // fails to parse and becomes null through the catch, as does any other malformed text.
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(s.trim())?.time
        } catch (e: Exception) {
            null
        }
    }
}
