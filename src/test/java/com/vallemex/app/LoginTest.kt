/*
 * Robolectric tests for the login screen. launch starts whatever activity the launcher intent
 * names, so the tests follow the manifest rather than naming a class. fill types the server, user
 * and password, leaves the name blank, and taps Connect. The tests cover a successful sign-in that
 * stores "Server 1" and opens MainActivity, a refused login that shows the error line, blank input
 * that does nothing, and a stored account that skips the form.
 */
package com.vallemex.app

import android.view.View
import com.vallemex.app.data.Prefs
import com.vallemex.app.ui.LoginActivity
import com.vallemex.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun launch(): LoginActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The cast is unchecked; if the launcher activity is not a LoginActivity, the failure
        // shows up when a LoginActivity member is used.
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<LoginActivity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun LoginActivity.fill(server: String, user: String, pass: String) {
        findViewById<android.widget.EditText>(R.id.etServer).setText(server)
        findViewById<android.widget.EditText>(R.id.etUser).setText(user)
        findViewById<android.widget.EditText>(R.id.etPass).setText(pass)
        findViewById<View>(R.id.btnConnect).performClick()
    }

    @Test
    fun `J1 connect signs in, stores Server 1 and opens the categories`() {
        val login = launch()
        listOf(R.id.etName, R.id.etServer, R.id.etUser, R.id.etPass, R.id.btnConnect)
            .forEach { assertEquals(View.VISIBLE, login.findViewById<View>(it).visibility) }
        login.fill(Panel.main.url, "demo", "demo")
        // Sign-in runs asynchronously, so the test waits until the activity finishes.
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, login.startedActivity().component!!.className)
        val acc = Prefs(context).current()!!
        assertEquals("Server 1", acc.name)
        assertEquals(Panel.main.url, acc.server)
    }

    @Test
    fun `J1 a refused login shows the error line and a blank server or user does nothing`() {
        val login = launch()
        // The test panel refuses this password, so no account may be stored.
        login.fill(Panel.main.url, "demo", "wrong")
        val error = login.findViewById<View>(R.id.tvError)
        waitUntil { error.visibility == View.VISIBLE }
        assertTrue(Prefs(context).accounts().isEmpty())

        // Hiding the error first means the checks below catch it being shown again.
        error.visibility = View.GONE
        // An empty server, and next a user that is only a space, must be rejected before any
        // request: no progress bar, no error line and no stored account.
        login.fill("", "demo", "demo")
        login.fill(Panel.main.url, " ", "demo")
        idleFor(500)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress).visibility)
        assertEquals(View.GONE, error.visibility)
        assertTrue(Prefs(context).accounts().isEmpty())
    }

    @Test
    fun `J1 with an account stored the launcher goes straight to the categories`() {
        signIn()
        val login = launch()
        // With an account stored, the launcher activity finishes at once.
        assertTrue(login.isFinishing)
        assertEquals(MainActivity::class.java.name, login.startedActivity().component!!.className)
        // A null lookup means no login form was ever inflated.
        assertNull(login.findViewById<View>(R.id.btnConnect))
    }
}
