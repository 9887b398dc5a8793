package com.vallemex.app

import android.content.Intent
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun launch(): LoginActivity {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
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
        login.fill(Panel.main.url, "demo", "demo")
        waitUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, login.startedActivity().component!!.className)
        val acc = Prefs(context).current()!!
        assertEquals("Server 1", acc.name)
        assertEquals(Panel.main.url, acc.server)
    }
}
