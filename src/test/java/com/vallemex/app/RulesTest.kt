/*
 * Checks the data-layer rules directly, without screens: short EPG decoding, the now-playing
 * choice and progress, account and settings storage, the merged XMLTV store, the recent-channel
 * list and the API client against the local panel process. Each test builds its own inputs.
 * ChannelSession and EpgStore are shared singletons, so the tests that use them clear or
 * invalidate them first.
 */
package com.vallemex.app

import android.util.Base64
import com.vallemex.app.data.Account
import com.vallemex.app.data.Epg
import com.vallemex.app.data.EpgItem
import com.vallemex.app.data.EpgResponse
import com.vallemex.app.data.EpgStore
import com.vallemex.app.data.LiveStream
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.Programme
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.ui.ChannelSession
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs: EPG parsing, accounts and settings, the XMLTV store, recents, the API client. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * NO_WRAP keeps the encoded text on one line, the form each field takes in a short EPG
     * response.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    @Test
    fun `short EPG listings are decoded, sorted, and items without timestamps dropped`() {
        // There is one valid item and one whose title isn't Base64; that title is kept as written
        // and its null description becomes "". The item without a stop and the one with an
        // unreadable start are dropped.
        val listings = listOf(
            EpgItem(b64("Later"), b64("Desc"), start_timestamp = "2000", stop_timestamp = "3000"),
            EpgItem("not base64!", null, start_timestamp = "1000", stop_timestamp = "2000"),
            EpgItem(b64("No stop"), null, start_timestamp = "500"),
            EpgItem(b64("Bad"), null, start_timestamp = "x", stop_timestamp = "600"),
        )
        // Timestamps are in seconds and become milliseconds, so 1000 becomes 1_000_000, and the
        // result is sorted by start.
        assertEquals(
            listOf(Programme("not base64!", "", 1_000_000, 2_000_000), Programme("Later", "Desc", 2_000_000, 3_000_000)),
            Epg.parse(EpgResponse(listings)),
        )
        assertTrue(Epg.parse(null).isEmpty())
    }

    @Test
    fun `now playing is the airing programme, else the next to end, else the first`() {
        val now = System.currentTimeMillis()
        val past = Programme("Past", "", now - 7_200_000, now - 3_600_000)
        val airing = Programme("Airing", "", now - 60_000, now + 60_000)
        val soon = Programme("Soon", "", now + 3_600_000, now + 7_200_000)
        // An airing programme wins. Without one, the next to end after now is chosen, which is
        // soon here, not past. With only past programmes, the first one is returned, and an empty
        // list gives null.
        assertEquals(airing, Epg.nowPlaying(listOf(past, airing, soon)))
        assertEquals(soon, Epg.nowPlaying(listOf(past, soon)))
        assertEquals(past, Epg.nowPlaying(listOf(past)))
        assertNull(Epg.nowPlaying(emptyList()))
        // Progress is (now - start) / (stop - start): (2500 - 1000) / 2000 = 0.75. It is capped at
        // 1 after the stop, and a zero-length programme gives -1.
        assertEquals(0.75f, Programme("", "", 1000, 3000).progress(2500), 0f)
        assertEquals(1f, Programme("", "", 1000, 3000).progress(9000), 0f)
        assertEquals(-1f, Programme("", "", 3000, 3000).progress(3000), 0f)
    }

    @Test
    fun `accounts keep the current one in range, sources skip blanks and repeats, the password is checked`() {
        val prefs = Prefs(context)
        // Each added account becomes the current one, so after four adds the current index is 3,
        // at D.
        listOf("A", "B", "C", "D").forEach { prefs.addAccount(Account(it, "http://s", "u", "p")) }
        assertEquals("D", prefs.current()!!.name)
        // Index 7 is out of range and changes nothing. Removing index 3, the current account,
        // moves the current one to C, the new last entry.
        prefs.removeAccount(7)
        prefs.removeAccount(3)
        assertEquals("C", prefs.current()!!.name)
        // With B current at index 1, removing A shifts the list down and the current account is
        // still B.
        prefs.currentIndex = 1
        prefs.removeAccount(0)
        assertEquals("B", prefs.current()!!.name)
        prefs.removeAccount(0); prefs.removeAccount(0)
        assertFalse(prefs.isLoggedIn())
        assertNull(prefs.current())

        // The blank source and the repeated URL are both ignored.
        listOf("http://g", " ", "http://g").forEach { prefs.addEpgSource(it) }
        assertEquals(listOf("http://g"), prefs.epgSources())

        // With no password set, nothing is accepted, not even an empty string, and the check is
        // case-sensitive.
        assertFalse(prefs.checkAdminPassword(""))
        prefs.setAdminPassword("secret")
        assertTrue(prefs.checkAdminPassword("secret"))
        assertFalse(prefs.checkAdminPassword("Secret"))
    }

    @Test
    fun `the XMLTV store merges its sources sorted, skips a failing one and forgets on invalidate`() {
        // EpgStore keeps loaded guides across tests, so it is invalidated first. The missing
        // source fails without stopping the others.
        EpgStore.invalidate()
        val xmltv = "${Panel.main.url}/xmltv.php?username=demo&password=demo"
        EpgStore.ensureLoaded(listOf(xmltv, "${Panel.main.url}/missing.xml", xmltv))
        val news = EpgStore.programmesFor("news1")!!
        assertEquals(10, news.size)
        assertEquals(news.sortedBy { it.startMs }, news)
        // Both an empty channel id and an unknown one give null, not an empty list.
        assertNull(EpgStore.programmesFor(""))
        assertNull(EpgStore.programmesFor("unknown"))
        EpgStore.invalidate()
        assertNull(EpgStore.programmesFor("news1"))
    }

    @Test
    fun `recent channels move a rewatched one to the top and keep fifteen`() {
        ChannelSession.recent.clear()
        (1L..20L).forEach { ChannelSession.addRecent(LiveStream(stream_id = it)) }
        ChannelSession.addRecent(LiveStream(stream_id = 10))
        assertEquals(listOf(10L, 20L, 19L), ChannelSession.recent.take(3).map { it.stream_id })
        assertEquals(15, ChannelSession.recent.size)
    }

    @Test
    fun `the API client encodes credentials, lists every stream without a category and throws when refused`() {
        // A trailing slash on the base URL still works, and a null category lists all 5 sample
        // streams.
        val repo = XtreamRepository(Panel.main.url + "/", "demo", "demo")
        assertEquals(5, repo.liveStreams(null).size)
        // Credentials are percent-encoded as path segments: a space becomes %20, & becomes %26 and
        // ? becomes %3F.
        assertEquals("${Panel.main.url}/live/a%20b%26c/p%3F/7.ts", XtreamRepository(Panel.main.url, "a b&c", "p?").streamUrl(7))
        val spaced = XtreamRepository(Panel.main.url, "guest", "open sesame")
        // Both the live and the catch-up URL with a spaced password must get 200 from the panel,
        // so the encoding is one the server accepts.
        for (url in listOf(spaced.streamUrl(101), spaced.catchupUrl(101, System.currentTimeMillis() - 3_600_000, 60))) {
            val conn = URL(url).openConnection() as HttpURLConnection
            assertEquals(url, 200, conn.responseCode)
            conn.disconnect()
        }
        // With a wrong password, the category call throws IOException, while login still returns a
        // user_info whose auth is 0.
        assertThrows(IOException::class.java) { XtreamRepository(Panel.main.url, "demo", "wrong").liveCategories() }
        assertEquals(0, XtreamRepository(Panel.main.url, "demo", "wrong").login().user_info!!.auth)
    }
}
