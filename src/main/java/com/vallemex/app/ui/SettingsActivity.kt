/*
 * Shows a settings screen for the current account, unlocked by an admin password, as a list of
 * clickable text rows. Each row opens a dialog that saves its choice through Prefs. onCreate adds
 * no rows until password setup or entry succeeds; a missing account, a cancel or a wrong password
 * closes the screen instead. createPassword tells first-time setup from a password change by
 * checking whether the container already has rows. EPG source edits invalidate EpgStore, time zone
 * changes go to Epg, and logout (or removing the last account) clears Prefs and restarts at
 * LoginActivity in a fresh task.
 */
package com.vallemex.app.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope

import com.vallemex.app.R
import com.vallemex.app.data.Category
import com.vallemex.app.data.Epg
import com.vallemex.app.data.EpgStore
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.databinding.ActivitySettingsBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * In-app settings, protected by the admin password.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * View binding for the toolbar and the vertical container that holds the setting rows.
     */
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var prefs: Prefs
    /**
     * Built in onCreate from the current account; only manageGroups uses it, to fetch live
     * categories.
     */
    private lateinit var repo: XtreamRepository
    /**
     * Filled lazily by manageGroups and kept while the activity lives. It stays empty after a
     * failed load, so the next tap tries again.
     */
    private var categories: List<Category> = emptyList()

    /**
     * The settings rows appear only after the password step passes, so nothing can be changed
     * before that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        prefs = Prefs(this)
        // finish() returns Unit, so this finishes the activity and leaves onCreate when there is
        // no current account. repo then stays unset, but no row is ever added to use it.
        val acc = prefs.current() ?: return finish()
        repo = XtreamRepository(acc.server, acc.username, acc.password)

        // With no stored password, the user must create one before the rows are shown.
        if (!prefs.hasAdminPassword()) {
            createPassword { showSettings() }
        } else {
            // Only one try: a cancel or a wrong password closes the screen, and there is no retry
            // loop.
            promptPassword(getString(R.string.enter_password),
                onCancel = { finish() }) { input ->
                if (prefs.checkAdminPassword(input)) showSettings()
                else {
                    toast(getString(R.string.wrong_password))
                    finish()
                }
            }
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero; with density 2.0, dp(20) gives 40 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Clears the container first, so calling this again to refresh a label never duplicates rows.
     */
    private fun showSettings() {
        binding.container.removeAllViews()
        addRow(getString(R.string.manage_groups)) { manageGroups() }
        addRow(getString(R.string.channel_text_size)) { chooseTextSize() }
        val prevLabel = getString(R.string.channel_preview) + ": " +
            getString(if (prefs.previewEnabled) R.string.on else R.string.off)
        // The label shows the state at build time, so after the flip the whole list is rebuilt to
        // show the new On/Off text.
        addRow(prevLabel) {
            prefs.previewEnabled = !prefs.previewEnabled
            showSettings()
        }
        addRow(getString(R.string.preview_size)) { choosePreviewSize() }
        addRow(getString(R.string.time_zone)) { chooseTimeZone() }
        addRow(getString(R.string.language)) { chooseLanguage() }
        addRow(getString(R.string.epg_sources)) { showEpgSources() }
        addRow(getString(R.string.remove_server)) { removeServer() }
        addRow(getString(R.string.change_password)) {
            createPassword { toast(getString(R.string.password_set)) }
        }
        addRow(getString(R.string.logout)) { logout() }
    }

    /**
     * Rows are plain TextViews added in call order. isFocusable also lets keyboard or D-pad
     * navigation reach them.
     */
    private fun addRow(title: String, onClick: () -> Unit) {
        val row = TextView(this).apply {
            text = title
            setTextColor(ContextCompat.getColor(context, R.color.text))
            textSize = 16f
            setPadding(dp(20), dp(16), dp(20), dp(16))
            isFocusable = true
            isClickable = true
            setBackgroundResource(R.drawable.row_bg)
            setOnClickListener { onClick() }
        }
        binding.container.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    // ----- channel group visibility -----

    private fun manageGroups() {
        // Runs in lifecycleScope, so the load stops if the activity is destroyed. The network call
        // itself runs on Dispatchers.IO.
        lifecycleScope.launch {
            if (categories.isEmpty()) {
                categories = try {
                    withContext(Dispatchers.IO) { repo.liveCategories() }
                } catch (e: Exception) {
                    emptyList()
                }
            }
            if (categories.isEmpty()) {
                toast(getString(R.string.load_failed))
                return@launch
            }
            val names = categories.map { it.category_name }.toTypedArray()
            val hidden = prefs.hiddenCategories()
            // A checked item means a visible group: an item is checked unless its category_id is
            // in the hidden set.
            val checked = BooleanArray(categories.size) { !hidden.contains(categories[it].category_id) }
            AlertDialog.Builder(this@SettingsActivity)
                .setTitle(R.string.manage_groups)
                .setMultiChoiceItems(names, checked) { _, which, isChecked ->
                    checked[which] = isChecked
                }
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val newHidden = categories.filterIndexed { i, _ -> !checked[i] }
                        .map { it.category_id }.toSet()
                    prefs.setHiddenCategories(newHidden)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    // ----- text size -----

    private fun chooseTextSize() {
        val labels = arrayOf("Small (12)", "Medium (14)", "Large (16)", "Extra large (18)")
        val values = intArrayOf(12, 14, 16, 18)
        // A stored size not in the list gives -1, which is shown as Small; for example, a stored
        // 15 highlights index 0.
        val current = values.indexOf(prefs.channelTextSize).let { if (it < 0) 0 else it }
        AlertDialog.Builder(this).setTitle(R.string.channel_text_size)
            .setSingleChoiceItems(labels, current) { d, which ->
                prefs.channelTextSize = values[which]
                d.dismiss()
                toast(getString(R.string.saved))
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    // ----- miniature preview size -----

    private fun choosePreviewSize() {
        val labels = arrayOf("Small", "Medium", "Large")
        // previewSize is stored as an index from 0 to 2. A value outside that range is clamped
        // only for the highlighted choice, not rewritten.
        val current = prefs.previewSize.coerceIn(0, 2)
        AlertDialog.Builder(this).setTitle(R.string.preview_size)
            .setSingleChoiceItems(labels, current) { d, which ->
                prefs.previewSize = which
                d.dismiss()
                toast(getString(R.string.saved))
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    // ----- remove a server account -----

    private fun removeServer() {
        // The tapped position is passed straight to removeAccount, so this list must keep the same
        // order as Prefs keeps its accounts.
        val accs = prefs.accounts()
        if (accs.isEmpty()) {
            toast(getString(R.string.load_failed)); return
        }
        val labels = accs.map { it.name }.toTypedArray()
        AlertDialog.Builder(this).setTitle(R.string.remove_server)
            .setItems(labels) { _, which ->
                prefs.removeAccount(which)
                // Checked after the removal, so it catches the case where the removed account was
                // the last one.
                if (!prefs.isLoggedIn()) {
                    // last account removed -> leave to the login screen
                    logout()
                }
            }.show()
    }

    // ----- time zone -----

    private fun chooseTimeZone() {
        // labels and ids are parallel arrays: an entry here must match the id at the same index
        // below.
        val labels = arrayOf(
            "Device default", "United Kingdom", "Ireland", "Greece", "Cyprus",
            "Romania", "Germany", "France", "Spain", "Italy", "Netherlands",
            "Portugal", "Poland", "Turkey", "Russia (Moscow)", "UAE", "India",
            "US Eastern", "US Central", "US Pacific", "UTC")
        val ids = arrayOf(
            "", "Europe/London", "Europe/Dublin", "Europe/Athens", "Asia/Nicosia",
            "Europe/Bucharest", "Europe/Berlin", "Europe/Paris", "Europe/Madrid",
            "Europe/Rome", "Europe/Amsterdam", "Europe/Lisbon", "Europe/Warsaw",
            "Europe/Istanbul", "Europe/Moscow", "Asia/Dubai", "Asia/Kolkata",
            "America/New_York", "America/Chicago", "America/Los_Angeles", "UTC")
        // An id not in the list falls back to the first entry, Device default.
        val current = ids.indexOf(prefs.timeZoneId).let { if (it < 0) 0 else it }
        AlertDialog.Builder(this).setTitle(R.string.time_zone)
            .setSingleChoiceItems(labels, current) { d, which ->
                prefs.timeZoneId = ids[which]
                // Passes the new id to Epg straight away, so EPG times use the new zone without
                // waiting for a restart.
                Epg.applyZone(ids[which])
                d.dismiss()
                toast(getString(R.string.saved))
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    // ----- app language (per-app locale) -----

    private fun chooseLanguage() {
        // labels and tags are parallel; tags holds BCP 47 language tags.
        val labels = arrayOf("System default", "English", "Ελληνικά")
        val tags = arrayOf("", "en", "el")
        val current = tags.indexOf(prefs.language).let { if (it < 0) 0 else it }
        AlertDialog.Builder(this).setTitle(R.string.language)
            .setSingleChoiceItems(labels, current) { d, which ->
                prefs.language = tags[which]
                // An empty tag becomes an empty locale list, which AppCompat treats as following
                // the system language.
                val locales = if (tags[which].isEmpty()) LocaleListCompat.getEmptyLocaleList()
                              else LocaleListCompat.forLanguageTags(tags[which])
                // AppCompat can recreate running activities for the new locale; if so, this screen
                // runs onCreate again and asks for the password again.
                AppCompatDelegate.setApplicationLocales(locales)
                d.dismiss()
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    // ----- EPG sources -----

    private fun showEpgSources() {
        val sources = prefs.epgSources()
        // The list holds the saved sources plus one final "add" entry. An index below sources.size
        // means an existing source.
        val items = (sources + getString(R.string.add_epg_source)).toTypedArray()
        AlertDialog.Builder(this).setTitle(R.string.epg_sources)
            .setItems(items) { _, which ->
                if (which < sources.size) {
                    AlertDialog.Builder(this).setTitle(R.string.epg_sources)
                        .setMessage(sources[which])
                        .setPositiveButton(R.string.remove) { _, _ ->
                            prefs.removeEpgSource(which)
                            EpgStore.invalidate()
                        }
                        .setNegativeButton(android.R.string.cancel, null).show()
                } else {
                    val input = EditText(this).apply {
                        // A URI keyboard layout makes typing the address easier.
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                        hint = "http://…/xmltv.php"
                        setTextColor(ContextCompat.getColor(context, R.color.text))
                        setHintTextColor(ContextCompat.getColor(context, R.color.textDim))
                    }
                    val pad = dp(20)
                    val wrap = FrameLayout(this).apply {
                        setPadding(pad, pad / 2, pad, 0)
                        addView(input)
                    }
                    AlertDialog.Builder(this).setTitle(R.string.add_epg_source)
                        .setView(wrap)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            prefs.addEpgSource(input.text.toString().trim())
                            EpgStore.invalidate()
                            toast(getString(R.string.saved))
                        }
                        .setNegativeButton(android.R.string.cancel, null).show()
                }
            }.show()
    }

    // ----- password management -----

    private fun createPassword(onDone: () -> Unit) {
        // A cancel, a short password or a mismatch finishes the activity only when no settings
        // rows exist yet, which is the first-time setup. From the change-password row the rows are
        // already shown, so just the dialog closes.
        val leaveFirstSetup = {
            // a first-time user must set one
            if (binding.container.childCount == 0) finish()
        }
        // Two steps: the first entry must be at least 4 characters, then a second prompt must
        // match it exactly.
        promptPassword(getString(R.string.set_password), onCancel = leaveFirstSetup) { first ->
            if (first.length < 4) {
                // return@promptPassword ends this callback, so the confirm prompt is never shown.
                toast(getString(R.string.password_too_short)); leaveFirstSetup(); return@promptPassword
            }
            promptPassword(getString(R.string.confirm_password)) { second ->
                if (first != second) {
                    toast(getString(R.string.passwords_dont_match)); leaveFirstSetup()
                } else {
                    // The password is stored only once both entries match. onDone then shows the
                    // rows or a saved toast.
                    prefs.setAdminPassword(first)
                    onDone()
                }
            }
        }
    }

    /** Single-field masked password prompt. */
    private fun promptPassword(
        title: String,
        onCancel: () -> Unit = {},
        onOk: (String) -> Unit
    ) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setTextColor(ContextCompat.getColor(context, R.color.text))
            setHintTextColor(ContextCompat.getColor(context, R.color.textDim))
        }
        val pad = dp(20)
        val wrap = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        // Both the Cancel button and a back press or outside tap call onCancel. OK passes the raw
        // text, untrimmed.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(wrap)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }

    // ----- logout -----

    private fun logout() {
        // Clears everything stored in Prefs, which includes all saved accounts.
        prefs.clearAll()
        // NEW_TASK with CLEAR_TASK starts the login screen as the only activity, so pressing back
        // cannot return to settings.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    /**
     * Shared helper for the short status messages used throughout this screen.
     */
    private fun toast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
