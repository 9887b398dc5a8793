/*
 * Robolectric tests for the single-channel guide and the catch-up grid, signed in to the test
 * panel. A long press on a channel row opens EpgActivity, whose timeline holds programme blocks
 * and a now marker. D-pad right opens EpgGridActivity, which lists only archive channels, with a
 * ruler whose horizontal offset every row must follow. assertPlaysCatchup checks that clicking a
 * started programme launches PlayerActivity with a timeshift URL for stream 101 lasting 60
 * minutes. The last test sets ChannelSession.channels directly to a list without archive and
 * expects the empty message.
 */
package com.vallemex.app

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallemex.app.data.LiveStream
import com.vallemex.app.ui.ChannelSession
import com.vallemex.app.ui.EpgActivity
import com.vallemex.app.ui.EpgGridActivity
import com.vallemex.app.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class GuideTest {

    /**
     * Matches the timeshift URL shape for user and password demo, a 60-minute duration, a start
     * such as "2024-05-01:11-00", and stream 101.
     */
    private val timeshift = Regex(".*/timeshift/demo/demo/60/\\d{4}-\\d\\d-\\d\\d:\\d\\d-\\d\\d/101\\.ts")

    @Before
    fun setUp() {
        signIn()
    }

    /**
     * The cast throws if the view is not a FrameLayout; the timeline, ruler and row body all are.
     */
    private fun children(v: View) = (0 until (v as FrameLayout).childCount).map { v.getChildAt(it) }

    /**
     * Reads the next activity started from `from`, so it must follow the click that launched the
     * player.
     */
    private fun assertPlaysCatchup(from: android.app.Activity) {
        val play = from.startedActivity()
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertTrue(play.getStringExtra(PlayerActivity.EXTRA_URL), timeshift.matches(play.getStringExtra(PlayerActivity.EXTRA_URL)!!))
        assertEquals(101L, play.getLongExtra(PlayerActivity.EXTRA_STREAM_ID, -1))
    }

    @Test
    fun `J9 a long press opens the channel's guide, whose started programmes play as catch-up`() {
        val list = openChannels()
        channelRows(list)[0].performLongClick()
        val intent = list.startedActivity()
        assertEquals(EpgActivity::class.java.name, intent.component!!.className)

        val guide = Robolectric.buildActivity(EpgActivity::class.java, intent).setup().get()
        assertEquals("News One", guide.toolbarTitle)
        val timeline = guide.findViewById<View>(R.id.timeline)
        waitUntil { children(timeline).isNotEmpty() }
        // Blocks are keyed by their second child's text, the programme title; a duplicate title
        // would keep only the last block.
        val blocks = children(timeline).filterIsInstance<LinearLayout>()
            .associateBy { (it.getChildAt(1) as TextView).text.toString() }
        assertEquals(setOf("Morning Briefing", "News at Noon", "Afternoon Report", "Evening News"), blocks.keys)
        // Afternoon Report is the next programme and has not started, so it must not be clickable;
        // only started programmes can play as catch-up.
        assertFalse(blocks.getValue("Afternoon Report").isClickable)
        assertTrue(children(timeline).any { it is TextView && it.text == context.getString(R.string.now_marker) })

        blocks.getValue("News at Noon").performClick()
        assertPlaysCatchup(guide)
    }

    @Test
    fun `J9 a channel with no programmes shows the empty text`() {
        val list = openChannels()
        // Row 2 is World News, which the fixture gives no programmes.
        channelRows(list)[2].performLongClick()
        val guide = Robolectric.buildActivity(EpgActivity::class.java, list.startedActivity()).setup().get()
        waitUntil { guide.findViewById<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertTrue(children(guide.findViewById(R.id.timeline)).isEmpty())
    }

    /** Rebinds and lays out the grid's rows, as a vertical scroll does, and checks that each is scrolled as far as the ruler. */
    private fun assertRowsFollowRuler(grid: EpgGridActivity) {
        val list = grid.findViewById<RecyclerView>(R.id.grid)
        // Rebinding every row reproduces what recycling does during a vertical scroll, and idleFor
        // lets the layout pass run.
        list.adapter!!.notifyDataSetChanged()
        idleFor(100)
        val rulerX = grid.findViewById<View>(R.id.rulerScroll).scrollX
        // One expected entry per visible row, each equal to the ruler's offset.
        assertEquals(List(list.childCount) { rulerX }, (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.rowScroll).scrollX })
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-xhdpi")
    fun `J10 D-pad right opens the catch-up grid of the archive channels, scrolled together`() {
        val list = openChannels()
        assertTrue(channelRows(list)[1].requestFocus())
        list.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        val intent = list.startedActivity()
        assertEquals(EpgGridActivity::class.java.name, intent.component!!.className)

        val grid = Robolectric.buildActivity(EpgGridActivity::class.java, intent).setup().get()
        // The adapter is set only after the asynchronous load, so a non-null adapter marks the
        // data as ready.
        waitUntil { grid.findViewById<RecyclerView>(R.id.grid).adapter != null }
        assertEquals(context.getString(R.string.catchup_title), grid.toolbarTitle)
        val rows = rows(grid, R.id.grid)
        // News Two is left out because it has no archive.
        assertEquals(listOf("News One", "World News"), rows.map { it.findViewById<TextView>(R.id.channelName).text.toString() })
        // The ruler must hold more than 144 children.
        assertTrue(children(grid.findViewById(R.id.ruler)).size > 72 * 2)
        val blocks = children(rows[0].findViewById(R.id.rowBody)).filterIsInstance<TextView>().associateBy { it.text.toString() }
        // The grid row also shows Archive Special, which the single-channel guide in the previous
        // test does not list.
        assertEquals(setOf("Archive Special", "Morning Briefing", "News at Noon", "Afternoon Report"), blocks.keys)
        assertFalse(blocks.getValue("Afternoon Report").isClickable)

        assertRowsFollowRuler(grid)
        // The grid opens scrolled away from offset 0.
        assertTrue(grid.findViewById<View>(R.id.rulerScroll).scrollX > 0)
        // Scrolling to 0 and far past the end checks that rows follow the ruler at both clamped
        // edges.
        for (end in listOf(0, 1_000_000)) {
            grid.findViewById<View>(R.id.rulerScroll).scrollTo(end, 0)
            assertRowsFollowRuler(grid)
        }

        blocks.getValue("Archive Special").performClick()
        assertPlaysCatchup(grid)
    }

    @Test
    fun `J10 a list with no archive channel shows no catch-up`() {
        // Channels are placed straight into ChannelSession, with no intent, and the only one has
        // tv_archive 0.
        ChannelSession.channels = listOf(LiveStream(name = "News Two", stream_id = 102, tv_archive = 0))
        val grid = Robolectric.buildActivity(EpgGridActivity::class.java).setup().get()
        val empty = grid.findViewById<TextView>(R.id.tvEmpty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(context.getString(R.string.no_catchup), empty.text.toString())
    }
}
