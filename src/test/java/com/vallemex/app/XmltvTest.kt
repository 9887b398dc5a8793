/*
 * Tests XMLTV guide sources in two ways. One test adds a source through Settings, so that channel
 * now-and-next comes from it instead of the panel's short EPG. The other runs XmltvParser against
 * a local HTTP server that serves plain and gzipped XML. EpgStore is invalidated after every test,
 * because its singleton keeps parsed guides that would otherwise carry into later tests.
 */
package com.vallemex.app

import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.vallemex.app.data.EpgStore
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.Programme
import com.vallemex.app.data.XmltvParser
import com.vallemex.app.ui.PlayerActivity
import com.vallemex.app.ui.SettingsActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class XmltvTest {

    @After
    fun tearDown() = EpgStore.invalidate()

    @Test
    fun `J18 an added XMLTV source feeds now and next, and can be removed`() {
        signIn()
        Prefs(context).setAdminPassword("1234")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        latestDialog().enter("1234")
        val source = "${Panel.main.url}/xmltv.php?username=demo&password=demo"
        // Row 6 opens the sources dialog. The first pick of option 0 leads to the URL field, and
        // the later pick followed by OK removes the stored source.
        val sources = { settings.findViewById<android.widget.LinearLayout>(R.id.container).getChildAt(6).performClick(); latestDialog() }
        sources().pick(0)
        // The URL field is of the text class, so the keyboard comes up for it.
        val field = find<EditText>(latestDialog().window!!.decorView)!!
        assertEquals(InputType.TYPE_CLASS_TEXT, field.inputType and InputType.TYPE_MASK_CLASS)
        latestDialog().enter(source)
        assertEquals(listOf(source), Prefs(context).epgSources())

        val list = openChannels()
        // Opening the channel list starts loading the XMLTV source, so the test waits until news1
        // has programmes.
        waitUntil { EpgStore.programmesFor("news1") != null }
        assertTrue(Panel.main.requested("/xmltv.php"))
        // The log is cleared here, so the later check shows that the player never asked for
        // get_short_epg and took now and next from the XMLTV data.
        Panel.main.log.clear()
        channelRows(list)[0].performClick()
        val player = Robolectric.buildActivity(PlayerActivity::class.java, list.startedActivity()).setup().get()
        waitUntil { player.findViewById<TextView>(R.id.tvTitle).text.toString() == "News at Noon" }
        assertEquals("Next: Afternoon Report", player.findViewById<TextView>(R.id.tvNext).text.toString())
        assertFalse(Panel.main.requested("get_short_epg"))

        sources().pick(0)
        latestDialog().ok()
        assertTrue(Prefs(context).epgSources().isEmpty())
    }

    @Test
    fun `XMLTV times honour their offset, unreadable programmes are skipped, gzip is inflated and a failed download throws`() {
        // There are three programmes: one at +0200, one with an unreadable start that must be
        // skipped, and one for channel b at +0000.
        val xml = """<?xml version="1.0"?><tv>
            <programme start="20240101190000 +0200" stop="20240101200000 +0200" channel="a"><title>One</title><desc>Told</desc></programme>
            <programme start="soon" stop="20240101200000 +0200" channel="a"><title>Unreadable</title></programme>
            <programme start="20240101170000 +0000" stop="20240101180000 +0000" channel="b"><title>Two</title></programme>
            </tv>""".toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A path ending in .gz gets the gzipped XML and one ending in .xml gets it plain. Anything
        // else gets a 404, and a length of -1 sends no body.
        server.createContext("/") { ex ->
            val body = when {
                ex.requestURI.path.endsWith(".gz") -> ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml) } }.toByteArray()
                ex.requestURI.path.endsWith(".xml") -> xml
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            for (path in listOf("/guide.xml", "/guide.xml.gz")) {
                val guide = XmltvParser.fetchAndParse(base + path)
                // 19:00 at +0200 and 17:00 at +0000 are the same instant, so channels a and b
                // start at the same milliseconds, and a stops an hour later.
                assertEquals(listOf(Programme("One", "Told", 1704128400000, 1704132000000)), guide["a"])
                assertEquals(1704128400000, guide.getValue("b").single().startMs)
            }
            // The 404 for an unknown path surfaces as an IOException.
            assertThrows(IOException::class.java) { XmltvParser.fetchAndParse("$base/missing") }
        } finally {
            // Port 0 had the system choose a free port. Stopping the server in finally frees it
            // even when an assertion fails.
            server.stop(0)
        }
    }
}
