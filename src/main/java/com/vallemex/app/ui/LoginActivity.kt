/*
 * Logs in to a server from the entered credentials and, on success, stores an Account and opens
 * MainActivity. The login call runs on the IO dispatcher, and the result is handled back on the
 * lifecycle scope. Unless opened with EXTRA_ADD, an existing login skips the form entirely.
 */
package com.vallemex.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.vallemex.app.data.Account
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.databinding.ActivityLoginBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: Prefs
    /**
     * True when this screen was opened to add another server, so the form shows even if an account
     * already exists.
     */
    private val adding by lazy { intent.getBooleanExtra(EXTRA_ADD, false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Returns before binding is inflated, so the later methods are never reached on this path.
        if (!adding && prefs.isLoggedIn()) { goMain(); return }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnConnect.setOnClickListener { attemptLogin() }
    }

    private fun attemptLogin() {
        val name = binding.etName.text.toString().trim()
        val server = binding.etServer.text.toString().trim()
        val user = binding.etUser.text.toString().trim()
        // The password is not trimmed, unlike the other fields.
        val pass = binding.etPass.text.toString()
        // An empty server or user returns silently, without showing an error.
        if (server.isEmpty() || user.isEmpty()) return
        setLoading(true)

        lifecycleScope.launch {
            // Any exception is treated the same as a failed login. A null user_info or an auth
            // value other than 1 also yields false.
            val ok = try {
                val repo = XtreamRepository(server, user, pass)
                val info = withContext(Dispatchers.IO) { repo.login() }
                info.user_info?.auth == 1
            } catch (e: Exception) { false }

            setLoading(false)
            if (ok) {
                // The default label counts existing accounts; with 2 saved, the new account is
                // named "Server 3".
                val label = if (name.isEmpty()) "Server ${prefs.accounts().size + 1}" else name
                prefs.addAccount(Account(label, server, user, pass))
                goMain()
            } else {
                binding.tvError.visibility = View.VISIBLE
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnConnect.isEnabled = !loading
        // A new attempt hides the error left by the previous one.
        if (loading) binding.tvError.visibility = View.GONE
    }

    private fun goMain() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            // Clearing the task keeps back navigation from returning to this screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    companion object { const val EXTRA_ADD = "add_server" }
}
