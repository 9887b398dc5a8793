/*
 * Runs the Settings screen end to end: the admin password gate, each row's dialog, and the effects
 * those choices have on stored Prefs and on other screens. open() creates the password when there
 * is none, starts SettingsActivity, enters the password in the gate dialog and expects the ten
 * rows. row() clicks a row and waits until a different dialog is the latest one. Rows are reached
 * by index, so the tests depend on their order: 0 groups, 1 text size, 2 preview toggle, 3 preview
 * size, 4 time zone, 5 language, 6 EPG sources, 7 servers, 8 password and 9 logout.
 */
package com.vallemex.app

import android.app.Dialog
import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.vallemex.app.data.Epg
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.ui.ChannelSession
import com.vallemex.app.ui.LoginActivity
import com.vallemex.app.ui.MainActivity
import com.vallemex.app.ui.PlayerActivity
import com.vallemex.app.ui.SettingsActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * This is a getter, so each use builds a new Prefs on the application context and reads the
     * stored values afresh.
     */
    private val prefs get() = Prefs(context)

    @Before
    fun setUp() {
        signIn()
        Panel.main.log.clear()
    }

    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.rows() = findViewById<LinearLayout>(R.id.container)

    /** Opens Settings with the admin password (created beforehand when there is none). */
    private fun open(password: String = "1234"): SettingsActivity {
        // A password is only set when none exists, so one a test stored earlier is kept and must
        // match [password].
        if (!prefs.hasAdminPassword()) prefs.setAdminPassword(password)
        val settings = start()
        latestDialog().enter(password)
        // The ten rows are only added once the gate accepts the password.
        assertEquals(10, settings.rows().childCount)
        return settings
    }

    /** Clicks settings row [index] and returns the dialog it opens. */
    private fun SettingsActivity.row(index: Int): androidx.appcompat.app.AlertDialog {
        // The dialog is compared by identity with the one before the click, so a dialog that was
        // already open isn't taken for the new one.
        val before: Dialog? = ShadowDialog.getLatestDialog()
        rows().getChildAt(index).performClick()
        waitUntil { ShadowDialog.getLatestDialog() !== before }
        return latestDialog()
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun `J12 first use creates a password of at least 4 characters, confirmed`() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(main).clickMenuItem(R.id.action_admin)
        assertEquals(SettingsActivity::class.java.name, main.startedActivity().component!!.className)

        // "abc" has 3 characters, one under the minimum of 4, so it toasts. A confirmation that
        // doesn't match toasts too, and neither attempt stores a password.
        start().also { latestDialog().enter("abc") }
        assertEquals(context.getString(R.string.password_too_short), toast())
        start().also { latestDialog().enter("abcd"); latestDialog().enter("abce") }
        assertEquals(context.getString(R.string.passwords_dont_match), toast())
        assertFalse(prefs.hasAdminPassword())

        // The first dialog takes the new password and the second confirms it, after which the rows
        // appear.
        val settings = start()
        latestDialog().enter("abcd")
        latestDialog().enter("abcd")
        assertEquals(10, settings.rows().childCount)
        assertTrue(prefs.checkAdminPassword("abcd"))
    }

    @Test
    fun `J12 later uses check the password and a wrong one toasts and closes`() {
        prefs.setAdminPassword("1234")
        val wrong = start()
        latestDialog().enter("0000")
        assertEquals(context.getString(R.string.wrong_password), toast())
        // A wrong password finishes the screen before any row is added.
        assertTrue(wrong.isFinishing)
        assertEquals(0, wrong.rows().childCount)
        assertFalse(open("1234").isFinishing)
    }

    @Test
    fun `J13 unticked groups are hidden from the category list`() {
        val groups = open().row(0)
        // The list view is measured and laid out so its item views exist. Clicking position 1
        // unticks the second group, which is stored as hidden category id "2".
        groups.listView.run { measure(0, 0); layout(0, 0, 800, 600); performItemClick(null, 1, 1) }
        groups.ok()
        assertEquals(setOf("2"), prefs.hiddenCategories())

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { rows(main, R.id.recycler).isNotEmpty() }
        // The main screen's category list then leaves that group out, so only News and Movies are
        // listed.
        assertEquals(listOf("News", "Movies"), rows(main, R.id.recycler).map { it.findViewById<TextView>(R.id.tvName).text.toString() })
    }

    @Test
    fun `J14 channel names use the chosen text size`() {
        // Option 3 of the text size dialog is 18 sp. The row text size is compared in pixels,
        // after converting 18 sp with the display metrics.
        open().row(1).pick(3)
        assertEquals(18, prefs.channelTextSize)
        val name = channelRows(openChannels())[0].findViewById<TextView>(R.id.tvName)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, context.resources.displayMetrics), name.textSize, 0.01f)
    }

    @Test
    fun `J15 the preview can be turned off and sized`() {
        val settings = open()
        // Row 2 toggles at once without a dialog, and its label ends with the "off" string.
        settings.rows().getChildAt(2).performClick()
        assertFalse(prefs.previewEnabled)
        assertTrue((settings.rows().getChildAt(2) as TextView).text.endsWith(context.getString(R.string.off)))
        val off = openChannels()
        assertEquals(View.GONE, off.findViewById<View>(R.id.previewContainer).visibility)
        // With the preview off, focusing a channel for 1 s requests no live stream.
        channelRows(off)[0].requestFocus()
        idleFor(1000)
        assertFalse(Panel.main.requested("/live/"))

        // The preview is toggled back on, and option 0 of the size dialog gives a container 96 dp
        // high.
        settings.rows().getChildAt(2).performClick()
        settings.row(3).pick(0)
        val small = openChannels()
        assertEquals(View.VISIBLE, small.findViewById<View>(R.id.previewContainer).visibility)
        val density = context.resources.displayMetrics.density
        assertEquals((96 * density).toInt(), small.findViewById<View>(R.id.previewContainer).layoutParams.height)
    }

    @Test
    fun `J16 EPG times and the player clock follow the chosen time zone`() {
        val repo = XtreamRepository(Panel.main.url, "demo", "demo")
        // The player is started without extras, so it plays from the ChannelSession list and index
        // set here: stream 101, the first of category 1.
        ChannelSession.channels = repo.liveStreams("1")
        ChannelSession.index = 0
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, Intent(context, PlayerActivity::class.java)).setup()

        // The player's Settings button, then back to the player.
        open().row(4).pick(3)
        assertEquals("Europe/Athens", prefs.timeZoneId)
        // This restart stands for coming back from Settings, so the player has to read the stored
        // zone again when it restarts.
        val player = controller.comeBack()
        val athens = SimpleDateFormat("HH:mm", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("Europe/Athens") }
        // The expected times come from the same short EPG the player uses, formatted in Athens
        // time.
        val now = Epg.nowPlaying(Epg.parse(repo.shortEpg(101, 4)))!!
        val expected = "${athens.format(Date(now.startMs))} – ${athens.format(Date(now.stopMs))}"
        waitUntil { player.findViewById<TextView>(R.id.tvTime).text.toString() == expected }
        assertEquals(athens.format(Date()), player.findViewById<TextView>(R.id.tvClock).text.toString())
    }

    @Test
    fun `J17 the language is set through AppCompat and the screens follow it`() {
        // Option 2 stores "el" and hands it to AppCompat as the application locale list.
        open().row(5).pick(2)
        assertEquals("el", prefs.language)
        assertEquals("el", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // From Android 13 on, the system itself gives the app's screens the locale that AppCompat handed it.
        RuntimeEnvironment.setQualifiers(AppCompatDelegate.getApplicationLocales().toLanguageTags())
        val login = Robolectric.buildActivity(LoginActivity::class.java, Intent(context, LoginActivity::class.java)
            .putExtra(LoginActivity.EXTRA_ADD, true)).setup().get()
        assertEquals("Σύνδεση", login.findViewById<TextView>(R.id.btnConnect).text.toString())

        // Option 0 clears the application locales, which leaves the app on the system default.
        open().row(5).pick(0)
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty)
    }

    @Test
    fun `J19 removing a server drops it and with none left opens the login screen`() {
        // Adds a second account on the second panel process, and it becomes the current one.
        signIn(Panel.second, "Second")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val settings = open()
        // Option 1 in the servers dialog removes Second and leaves Demo, while Settings stays
        // open.
        settings.row(7).pick(1)
        assertEquals(listOf("Demo"), prefs.accounts().map { it.name })
        assertFalse(settings.isFinishing)
        // Back on the main screen, the categories must now load from the remaining main panel.
        main.comeBack()
        waitUntil { Panel.main.requested("action=get_live_categories") }
        // Removing the last server clears the accounts, starts the login screen and finishes
        // Settings.
        settings.row(7).pick(0)
        assertTrue(prefs.accounts().isEmpty())
        assertEquals(LoginActivity::class.java.name, settings.startedActivity().component!!.className)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun `J20 a changed password is the one asked for next time`() {
        val settings = open("1234")
        // Changing the password asks twice: a new dialog opens for the confirmation, hence the
        // check that it differs from the first.
        val first = settings.row(8)
        first.enter("5678")
        assertNotSame(first, latestDialog())
        latestDialog().enter("5678")
        assertEquals(context.getString(R.string.password_set), toast())
        // The old password now fails and closes the screen, while the new one opens it.
        assertTrue(start().also { latestDialog().enter("1234") }.isFinishing)
        assertFalse(open("5678").isFinishing)
    }

    @Test
    fun `J21 logout clears the accounts and opens the login screen`() {
        val settings = open()
        // Row 9 acts directly, without a dialog.
        settings.rows().getChildAt(9).performClick()
        assertTrue(prefs.accounts().isEmpty())
        assertEquals(LoginActivity::class.java.name, settings.startedActivity().component!!.className)
        assertTrue(settings.isFinishing)
    }
}
