/*
 * Drives the player screen through Robolectric against the local panel process, checking what it
 * shows, what it requests and where its buttons and keys lead. Every test starts from a signed-in
 * account, an empty panel request log and an empty recent-channels list, so requested() and
 * ChannelSession.recent only reflect that test's own actions. watch() opens the News channel list,
 * clicks its first row and builds the player from the intent that click started. It waits for the
 * EPG title before returning, and the playback and zapping tests build on that player.
 */
package com.vallemex.app

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.ui.ChannelSession
import com.vallemex.app.ui.EpgGridActivity
import com.vallemex.app.ui.PlayerActivity
import com.vallemex.app.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    @Before
    fun setUp() {
        signIn()
        // requested() matches any logged line that contains the text, so leftover requests from
        // earlier tests would satisfy the waits below.
        Panel.main.log.clear()
        // ChannelSession.recent is shared static state, so it would otherwise still hold channels
        // from earlier tests.
        ChannelSession.recent.clear()
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sends only an ACTION_DOWN event and returns whatever the activity's dispatchKeyEvent
     * reports.
     */
    private fun key(activity: PlayerActivity, code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    /** Clicks the first channel of the News list and opens the player it asks for. */
    private fun watch(): PlayerActivity {
        val list = openChannels()
        channelRows(list)[0].performClick()
        // startedActivity() takes the next started intent off the shadow, so it has to be read
        // right after the click that started it.
        val intent = list.startedActivity()
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // The title comes from EPG data that loads on a coroutine, so the test waits for it
        // instead of asserting at once.
        waitUntil { player.text(R.id.tvTitle) == "News at Noon" }
        return player
    }

    @Test
    fun `J7 plays the clicked channel with its overlay, stores it as last watched and leads to the guide and settings`() {
        val player = watch()
        waitUntil { Panel.main.requested("/live/demo/demo/101.ts") }
        assertEquals("News", player.text(R.id.tvGroup))
        assertEquals("1  News One", player.text(R.id.tvChan))
        assertTrue(Regex("\\d\\d:\\d\\d – \\d\\d:\\d\\d").matches(player.text(R.id.tvTime)))
        // The minutes left depend on the wall clock against the sample programme, so 29 to 31 are
        // all accepted, and the message shows the real text on failure.
        assertTrue(player.text(R.id.tvRemain), Regex("(29|30|31) min left").matches(player.text(R.id.tvRemain)))
        assertEquals("Reports from home and abroad.", player.text(R.id.tvDesc))
        assertEquals("Next: Afternoon Report", player.text(R.id.tvNext))
        // The programme should be about half over: progress must be within 2 of 50.
        assertEquals(50f, player.findViewById<ProgressBar>(R.id.pbProg).progress.toFloat(), 2f)
        assertTrue(Regex("\\d\\d:\\d\\d").matches(player.text(R.id.tvClock)))
        Prefs(context).run {
            assertEquals(101L, lastStreamId)
            assertEquals("1" to "News", lastCategoryId to lastCategoryName)
        }
        assertEquals(listOf(101L), ChannelSession.recent.map { it.stream_id })
        // After 6 s of emulated time without input, the bottom overlay must have hidden itself.
        idleFor(6000)
        assertEquals(View.GONE, player.findViewById<View>(R.id.bottomOverlay).visibility)

        player.findViewById<View>(R.id.btnGuide).performClick()
        assertEquals(EpgGridActivity::class.java.name, player.startedActivity().component!!.className)
        player.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, player.startedActivity().component!!.className)
    }

    @Test
    fun `J8 channel keys zap with wrap-around, the strip jumps and the D-pad shows the overlay or leaves`() {
        val player = watch()
        // Channel up from the first of the three News channels wraps around to the last one,
        // stream 103.
        key(player, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("3  World News", player.text(R.id.tvChan))
        waitUntil { Panel.main.requested("/live/demo/demo/103.ts") }
        key(player, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("1  News One", player.text(R.id.tvChan))
        // Recents hold 101 and 103 only once each, because returning to 101 moves it to the top
        // instead of adding it again.
        assertEquals(listOf(101L, 103L), ChannelSession.recent.map { it.stream_id })

        val strip = rows(player, R.id.strip)
        // Clicking the second strip row jumps to World News, and ChannelSession.index becomes 2,
        // its position in the channel list.
        strip[1].performClick()
        assertEquals("3  World News", player.text(R.id.tvChan))
        assertEquals(2, ChannelSession.index)

        idleFor(6000)
        val overlay = player.findViewById<View>(R.id.bottomOverlay)
        assertEquals(View.GONE, overlay.visibility)
        key(player, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(View.VISIBLE, overlay.visibility)
        // With the overlay shown, Back only hides it and the player stays open. With the overlay
        // hidden, DPAD_CENTER then finishes the player.
        key(player, KeyEvent.KEYCODE_BACK)
        assertEquals(View.GONE, overlay.visibility)
        assertFalse(player.isFinishing)
        key(player, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(player.isFinishing)
    }

    @Test
    fun `J11 catch-up plays the timeshift URL with the seek controller and Go live returns to the stream`() {
        // Builds a catch-up URL for stream 101, starting one hour ago with a length of 60, through
        // the same client the app uses.
        val url = XtreamRepository(Panel.main.url, "demo", "demo").catchupUrl(101, System.currentTimeMillis() - 3_600_000, 60)
        val intent = Intent(context, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, url).putExtra(PlayerActivity.EXTRA_TITLE, "Morning Briefing")
            .putExtra(PlayerActivity.EXTRA_STREAM_ID, 101L)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val player = controller.get()
        // The panel logs the path followed by the status, so appending " 200" waits for a
        // successful answer to that exact path, not just for any request.
        waitUntil { Panel.main.requested(url.substringAfter(Panel.main.url) + " 200") }
        assertEquals("Morning Briefing", player.text(R.id.tvTitle))
        // In catch-up mode the seek controller is on and the channel strip row is hidden.
        assertTrue(player.findViewById<PlayerView>(R.id.playerView).useController)
        assertEquals(View.GONE, player.findViewById<View>(R.id.stripRow).visibility)

        val live = player.findViewById<View>(R.id.btnLive)
        assertEquals(View.VISIBLE, live.visibility)
        // Go live switches to the live URL of the same stream id and turns the seek controller off
        // again.
        live.performClick()
        waitUntil { Panel.main.requested("/live/demo/demo/101.ts") }
        assertFalse(player.findViewById<PlayerView>(R.id.playerView).useController)
        // Stopped and started again, the player goes on with the live stream.
        Panel.main.log.clear()
        // The log is cleared first, so this wait proves that the restart asked for the live stream
        // again and not for the catch-up URL.
        controller.comeBack()
        waitUntil { Panel.main.requested("/live/demo/demo/101.ts") }

        // A fresh player built from the same catch-up intent has no overlay to hide, so Back
        // finishes it at once.
        val again = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        key(again, KeyEvent.KEYCODE_BACK)
        assertTrue(again.isFinishing)
    }
}
