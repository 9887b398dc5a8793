/*
 * Robolectric tests for the categories screen. Each test signs in or stores an account through
 * Prefs, builds MainActivity, waits for the asynchronous load, and reads the rows' names. The
 * tests cover hidden categories being filtered out and a tap passing cat_id and cat_name, a toast
 * on a failed load, switching servers and Add server from the servers menu, and resuming the last
 * watched channel on a first start.
 */
package com.vallemex.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vallemex.app.data.Prefs
import com.vallemex.app.ui.ChannelSession
import com.vallemex.app.ui.ChannelsActivity
import com.vallemex.app.ui.LoginActivity
import com.vallemex.app.ui.MainActivity
import com.vallemex.app.ui.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun names(activity: MainActivity) =
        rows(activity, R.id.recycler).map { it.findViewById<android.widget.TextView>(R.id.tvName).text.toString() }

    @Test
    fun `J2 lists the server's categories minus hidden ones and a tap opens its channels`() {
        signIn()
        // Hiding category "2" leaves News and Movies, so the row at index 1 is Movies with id "3".
        Prefs(context).setHiddenCategories(setOf("2"))
        val main = start()
        waitUntil { names(main).isNotEmpty() }
        assertEquals(listOf("News", "Movies"), names(main))

        main.findViewById<RecyclerView>(R.id.recycler).getChildAt(1).performClick()
        val next = main.startedActivity()
        assertEquals(ChannelsActivity::class.java.name, next.component!!.className)
        assertEquals("3", next.getStringExtra("cat_id"))
        assertEquals("Movies", next.getStringExtra("cat_name"))
    }

    @Test
    fun `J2 a failed load toasts`() {
        // Port 1 on the loopback address is not expected to accept connections, so the load fails
        // and the load_failed toast appears.
        Prefs(context).addAccount(com.vallemex.app.data.Account("Gone", "http://127.0.0.1:1", "demo", "demo"))
        val main = start()
        waitUntil { main.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(context.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `J3 picking another server reloads the list from it and Add server opens the login in add mode`() {
        signIn(Panel.main, "First")
        signIn(Panel.second, "Second")
        // Starts on the first of the two accounts, so picking index 1 must switch to the second.
        Prefs(context).currentIndex = 0
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { names(controller.get()).size == 3 }

        shadowOf(controller.get()).clickMenuItem(R.id.action_servers)
        latestDialog().pick(1)
        assertEquals(1, Prefs(context).currentIndex)
        // Waiting for a get_live_categories request to Panel.second proves the list was reloaded
        // from the newly picked server.
        waitUntil { Panel.second.requested("action=get_live_categories") && names(controller.get()).size == 3 }

        shadowOf(controller.get()).clickMenuItem(R.id.action_servers)
        // Index 2 is the entry after the two servers, which opens LoginActivity in add mode.
        latestDialog().pick(2)
        val add = controller.get().startedActivity()
        assertEquals(LoginActivity::class.java.name, add.component!!.className)
        assertTrue(add.getBooleanExtra(LoginActivity.EXTRA_ADD, false))
    }

    @Test
    fun `J4 a first start resumes the last watched channel`() {
        signIn()
        Prefs(context).apply { lastStreamId = 201; lastCategoryId = "2"; lastCategoryName = "Sports" }
        // resumed is read through reflection with a null receiver, so it is a static flag;
        // resetting it lets a first-start resume happen again in this test process.
        MainActivity::class.java.getDeclaredField("resumed").apply { isAccessible = true }.setBoolean(null, false)
        val main = start()
        waitUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == PlayerActivity::class.java.name }
        // The group extra carries the stored category name.
        assertEquals("Sports", main.startedActivity().getStringExtra("group"))
        // ChannelSession's current index must point at the stored stream 201.
        assertEquals(201L, ChannelSession.channels[ChannelSession.index].stream_id)
    }
}
