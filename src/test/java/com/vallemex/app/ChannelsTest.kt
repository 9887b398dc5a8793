/*
 * Robolectric tests for the channel list screen, run against the local test panel Panel.main.
 * setUp signs in and clears the panel's request log, so requested() checks only see requests made
 * during the test. The first test checks the rows' text, catch-up marks, progress and logo
 * placeholder, and that returning from the player fetches the EPG again. The second checks the
 * delayed preview of a focused row, fullscreen zapping with wrap-around, the fading name label,
 * and that Back leaves fullscreen.
 */
package com.vallemex.app

import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.vallemex.app.data.Prefs
import com.vallemex.app.ui.ChannelsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelsTest {

    @Before
    fun setUp() {
        signIn()
        // Clearing after signIn drops the sign-in requests, so later requested() checks only see
        // requests made by the screen under test.
        Panel.main.log.clear()
    }

    /**
     * Reads a TextView's text by id within a row; it throws if the id is missing.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun `J5 lists the category's channels with logo placeholder, catch-up mark and now and next`() {
        val controller = channelsController()
        val rows = channelRows(controller.get())
        assertEquals("News", controller.get().toolbarTitle)
        assertEquals(listOf("News One", "News Two", "World News"), rows.map { text(it, R.id.tvName) })
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.ivCatchup).visibility })
        assertEquals("Now: News at Noon", text(rows[0], R.id.tvEpg))
        assertEquals("Next: Afternoon Report", text(rows[0], R.id.tvEpgNext))
        // The fixture's current programme is about half over, so the bar is expected near 50, with
        // 2 allowed either way for the passing clock.
        assertEquals(50f, rows[0].findViewById<ProgressBar>(R.id.pbEpg).progress.toFloat(), 2f)
        // World News has no programme, so its now line is hidden.
        assertEquals(View.GONE, rows[2].findViewById<View>(R.id.tvEpg).visibility)
        val logo = rows[0].findViewById<ImageView>(R.id.ivLogo)
        // The logo is set asynchronously, so the test waits before checking for the ic_tv
        // placeholder.
        waitUntil { logo.drawable != null }
        assertEquals(R.drawable.ic_tv, shadowOf(logo.drawable).createdFromResId)

        // Back from the player, the reloaded rows ask for their EPG again.
        rows[0].performClick()
        // Clearing again means the next get_short_epg request must come from the reloaded rows,
        // not from the first load.
        Panel.main.log.clear()
        val back = controller.comeBack()
        waitUntil { Panel.main.requested("action=get_short_epg") && showsEpg(back) }
    }

    @Test
    fun `J6 a focused row previews its stream and the preview goes fullscreen and zaps with wrap-around`() {
        // previewSize 2 is expected to give a preview 160dp tall, scaled here by the screen
        // density.
        Prefs(context).previewSize = 2
        val activity = openChannels()
        val density = context.resources.displayMetrics.density
        assertEquals((160 * density).toInt(), activity.findViewById<View>(R.id.previewContainer).layoutParams.height)
        assertTrue(channelRows(activity)[0].requestFocus())
        assertEquals("News One", activity.findViewById<TextView>(R.id.tvPreviewName).text.toString())
        val epg = activity.findViewById<TextView>(R.id.tvPreviewEpg).text.toString()
        assertTrue(epg, Regex("\\d\\d:\\d\\d – \\d\\d:\\d\\d   News at Noon").matches(epg))
        // Focus alone must not start playback: the stream 101 request only appears after about 600
        // ms of idling.
        assertFalse(Panel.main.requested("/live/demo/demo/101.ts"))
        idleFor(600)
        waitUntil { Panel.main.requested("/live/demo/demo/101.ts") }

        activity.findViewById<View>(R.id.previewBox).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.listContainer).visibility)
        // DPAD_UP on the first channel wraps to the last one, World News, whose stream is 103.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("World News", activity.findViewById<TextView>(R.id.tvFsName).text.toString())
        waitUntil { Panel.main.requested("/live/demo/demo/103.ts") }
        // After 3 seconds the fullscreen channel name is expected to hide itself.
        idleFor(3000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvFsName).visibility)
        // In fullscreen, Back returns to the list and keeps the activity open.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.listContainer).visibility)
    }
}
