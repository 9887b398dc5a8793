/*
 * Shows the current account's live-TV categories and links them to the channel lists, the player,
 * the login screen and the admin dialogs. onCreate sends the user to login when no account is
 * stored. Otherwise it builds an XtreamRepository from the account, loads categories on the IO
 * dispatcher into `all`, and shows them through the adapter minus the hidden ones. Once per
 * process it also reopens the last watched channel by reloading its category and handing the list
 * and position to PlayerActivity through ChannelSession. The admin dialogs read and write Prefs,
 * and account changes call recreate or goLogin so the screen is rebuilt from the new state.
 */
package com.vallemex.app.ui

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallemex.app.R
import com.vallemex.app.data.Category
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.databinding.ActivityMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Prefs
    /**
     * Set in onCreate only after an account is found and replaced in onRestart, so it stays
     * uninitialized when onCreate leaves early for login.
     */
    lateinit var repo: XtreamRepository
    private val adapter = CategoryAdapter { cat -> openCategory(cat) }
    /**
     * Unfiltered categories from the last successful load, empty until then; refresh filters it
     * and manageGroups indexes the dialog rows by its positions.
     */
    private var all: List<Category> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        val acc = prefs.current()
        // Returning here leaves binding and repo uninitialized; goLogin finishes this activity.
        if (acc == null) { goLogin(); return }

        repo = XtreamRepository(acc.server, acc.username, acc.password)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // keep the screen awake on live TV
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.title = getString(R.string.app_name)

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        load()

        // Resume the last watched channel once per app session.
        if (!resumed && prefs.lastStreamId != -1L) {
            // The flag is set before resuming and lives in the companion object, so a recreate
            // after a server switch does not reopen the player again, while a new process starts
            // with it false.
            resumed = true
            resumeLastChannel()
        }
    }

    // fetch the last category and play the last channel directly
    private fun resumeLastChannel() {
        val sid = prefs.lastStreamId
        val catId = prefs.lastCategoryId
        lifecycleScope.launch {
            // A failed fetch becomes an empty list, so no index matches and nothing is started or
            // reported.
            val streams = try {
                withContext(Dispatchers.IO) {
                    // An empty saved category id is passed on as null.
                    repo.liveStreams(catId.ifEmpty { null })
                }
            } catch (e: Exception) { emptyList() }

            // For stream ids 5, 9, 12 and a saved id of 9, idx is 1; with no match it is -1 and
            // the player is skipped.
            val idx = streams.indexOfFirst { it.stream_id == sid }
            if (idx >= 0) {
                // The channel list and position go to the player through ChannelSession rather
                // than intent extras; only the group name and id go in the intent.
                ChannelSession.channels = streams
                ChannelSession.index = idx
                startActivity(
                    Intent(this@MainActivity, PlayerActivity::class.java)
                        .putExtra(PlayerActivity.EXTRA_GROUP, prefs.lastCategoryName)
                        .putExtra(PlayerActivity.EXTRA_GROUP_ID, catId)
                )
            }
        }
    }

    companion object {
        // one resume per process
        private var resumed = false
    }

    private fun load() {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                all = withContext(Dispatchers.IO) { repo.liveCategories() }
                refresh()
            } catch (e: Exception) {
                Toast.makeText(this@MainActivity, R.string.load_failed, Toast.LENGTH_LONG).show()
            }
            binding.progress.visibility = View.GONE
        }
    }

    private fun refresh() {
        val hidden = prefs.hiddenCategories()
        // With category ids 1, 2, 3 and hidden ids {2}, the list shows 1 and 3.
        adapter.submitList(all.filter { it.category_id !in hidden })
    }

    override fun onRestart() {
        super.onRestart()
        // Settings may have removed the server, so the list is reloaded from the current account.
        prefs.current()?.let { repo = XtreamRepository(it.server, it.username, it.password) }
        // If no account is current, the previous repository is kept; the check skips loading when
        // onCreate never set one.
        if (::repo.isInitialized) load()
    }

    fun openCategory(cat: Category) {
        startActivity(
            Intent(this, ChannelsActivity::class.java)
                .putExtra(ChannelsActivity.EXTRA_CAT_ID, cat.category_id)
                .putExtra(ChannelsActivity.EXTRA_CAT_NAME, cat.category_name)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_servers -> { showServers(); true }
            R.id.action_admin -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ---- servers ----
    private fun showServers() {
        val accs = prefs.accounts()
        // Account names come first and the add-server entry last, so an index equal to accs.size
        // means adding a server.
        val items = (accs.map { it.name } + getString(R.string.add_server)).toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.servers)
            .setItems(items) { _, which ->
                if (which < accs.size) {
                    // Picking the current account does nothing; any other index is saved and
                    // recreate runs onCreate again with that account.
                    if (which != prefs.currentIndex) {
                        prefs.currentIndex = which
                        recreate()
                    }
                } else {
                    startActivity(Intent(this, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_ADD, true))
                }
            }
            .show()
    }

    // ---- admin (password protected) ----
    private fun openAdmin() {
        // On first use a password is created and the admin menu then opens; after that the entered
        // text must pass checkAdminPassword.
        if (!prefs.hasAdminPassword()) {
            createPassword { showAdminMenu() }
        } else {
            promptPassword(getString(R.string.enter_password)) { pw ->
                if (prefs.checkAdminPassword(pw)) showAdminMenu() else toast(getString(R.string.wrong_password))
            }
        }
    }

    private fun showAdminMenu() {
        // The label is built when the menu opens, so toggling the preview does not change it until
        // the menu is shown again.
        val previewLabel = getString(R.string.channel_preview) + ": " +
            if (prefs.previewEnabled) getString(R.string.on) else getString(R.string.off)
        val items = arrayOf(
            getString(R.string.manage_groups),
            getString(R.string.channel_text_size),
            previewLabel,
            getString(R.string.preview_size),
            getString(R.string.remove_server),
            getString(R.string.change_password),
            getString(R.string.logout)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.admin_area)
            .setItems(items) { _, which ->
                when (which) {
                    // These indices follow the order of the items array, so the two must change
                    // together.
                    0 -> manageGroups()
                    1 -> chooseTextSize()
                    2 -> { prefs.previewEnabled = !prefs.previewEnabled; toast(getString(R.string.saved)) }
                    3 -> choosePreviewSize()
                    4 -> removeServer()
                    5 -> createPassword { toast(getString(R.string.password_set)) }
                    6 -> logout()
                }
            }
            .show()
    }

    private fun choosePreviewSize() {
        val labels = arrayOf("Small", "Medium", "Large")
        AlertDialog.Builder(this)
            .setTitle(R.string.preview_size)
            .setSingleChoiceItems(labels, prefs.previewSize.coerceIn(0, 2)) { d, which ->
                prefs.previewSize = which
                d.dismiss()
                toast(getString(R.string.saved))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun manageGroups() {
        if (all.isEmpty()) { toast(getString(R.string.load_failed)); return }
        val names = all.map { it.category_name }.toTypedArray()
        val hidden = prefs.hiddenCategories()
        // true means visible. The dialog edits this array in place; OK turns unchecked rows into
        // the hidden set and Cancel discards it. Unchecking B in A, B, C hides only B's id.
        val checked = BooleanArray(all.size) { all[it].category_id !in hidden }
        AlertDialog.Builder(this)
            .setTitle(R.string.manage_groups)
            .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val newHidden = all.filterIndexed { i, _ -> !checked[i] }
                    .map { it.category_id }.toSet()
                prefs.setHiddenCategories(newHidden)
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun chooseTextSize() {
        val labels = arrayOf("Small (12)", "Medium (14)", "Large (16)", "Extra large (18)")
        val values = intArrayOf(12, 14, 16, 18)
        // A stored size not in the list preselects index 2, so 15 shows Large (16).
        val current = values.indexOf(prefs.channelTextSize).let { if (it < 0) 2 else it }
        AlertDialog.Builder(this)
            .setTitle(R.string.channel_text_size)
            .setSingleChoiceItems(labels, current) { d, which ->
                prefs.channelTextSize = values[which]
                d.dismiss()
                toast(getString(R.string.saved))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- multi-server removal ----
    private fun removeServer() {
        val accs = prefs.accounts()
        if (accs.isEmpty()) { toast(getString(R.string.load_failed)); return }
        val names = accs.map { it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.remove_server)
            .setItems(names) { _, which ->
                prefs.removeAccount(which)
                if (prefs.isLoggedIn()) recreate() else goLogin()
            }
            .show()
    }

    // ---- password dialogs ----
    private fun createPassword(onDone: () -> Unit) {
        promptPassword(getString(R.string.set_password)) { p1 ->
            if (p1.length < 4) { toast(getString(R.string.password_too_short)); return@promptPassword }
            // Cancelling either prompt leaves the stored password unchanged and onDone is not
            // called.
            promptPassword(getString(R.string.confirm_password)) { p2 ->
                if (p1 != p2) { toast(getString(R.string.passwords_dont_match)); return@promptPassword }
                prefs.setAdminPassword(p1)
                onDone()
            }
        }
    }

    private fun promptPassword(title: String, onOk: (String) -> Unit) {
        val input = EditText(this)
        input.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // text and hint colors from the app's color resources
        input.setTextColor(ContextCompat.getColor(input.context, R.color.text))
        input.setHintTextColor(ContextCompat.getColor(input.context, R.color.textDim))
        // Converts 20 dp to pixels, for example 40 px on the sides and 20 px on top at density
        // 2.0.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val wrap = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(wrap)
            .setPositiveButton(android.R.string.ok) { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun logout() {
        // Clears every stored setting before the login screen opens.
        prefs.clearAll()
        goLogin()
    }

    private fun goLogin() {
        startActivity(
            Intent(this, LoginActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
