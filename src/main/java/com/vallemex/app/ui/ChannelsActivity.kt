/*
 * Shows the live channels of one category, previews the highlighted channel in an embedded
 * ExoPlayer, and can expand that preview to fullscreen with channel zapping. onCreate reads the
 * current account, builds the repository and an adapter whose callbacks route to openChannel,
 * requestEpg, onRowFocus and openEpg, then load fills the rows on an IO dispatcher. The rows list
 * and the epgRequested set are shared by loading, EPG lookup, preview and fullscreen code, and
 * both are reset on each successful load. The preview player is created in onStart and released in
 * onStop, and fullscreen mode reuses that same player and row list. ChannelSession is given the
 * list and an index before the full player is started.
 */
package com.vallemex.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallemex.app.R
import com.vallemex.app.data.Epg
import com.vallemex.app.data.EpgStore
import com.vallemex.app.data.LiveStream
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.Programme
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.databinding.ActivityChannelsBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Channel list with a preview player. Highlighting a channel shows
 * now/next EPG and starts its stream so the user can watch before entering
 * the full player (PlayerActivity).
 */
class ChannelsActivity : AppCompatActivity() {

    companion object {
        /**
         * Keys read from the launching intent: cat_id is passed to liveStreams, and cat_name
         * becomes the toolbar title and is forwarded to PlayerActivity.
         */
        const val EXTRA_CAT_ID = "cat_id"
        const val EXTRA_CAT_NAME = "cat_name"
    }

    private lateinit var binding: ActivityChannelsBinding
    private lateinit var prefs: Prefs
    private lateinit var repo: XtreamRepository
    private lateinit var adapter: ChannelAdapter

    /**
     * Main-thread handler for the 600 ms preview debounce and the 3 s fullscreen name hide; both
     * tasks are cancelled through removeCallbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last scheduled preview start, kept so that a newer focus, fullscreen play or release can
     * cancel it before it runs.
     */
    private var pendingPreview: Runnable? = null
    /**
     * Null while the activity is stopped or preview is disabled; playPreview then starts nothing.
     */
    private var previewPlayer: ExoPlayer? = null
    private var focusedChannel: LiveStream? = null
    /**
     * Checked when EPG arrives, so late results only change the preview text if that row is still
     * focused.
     */
    private var focusedStreamId: Long? = null
    /** Rows currently shown, updated as EPG data arrives. */
    private val rows = mutableListOf<ChannelRow>()
    /**
     * Stream ids whose now/next lookup has started for the current list.
     */
    private val epgRequested = mutableSetOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        Epg.applyZone(prefs.timeZoneId)
        // Without a current account there is nothing to load, so the activity finishes and returns
        // before any view is set up.
        val acc = prefs.current() ?: run { finish(); return }
        repo = XtreamRepository(acc.server, acc.username, acc.password)
        // The callbacks in order go to openChannel, requestEpg, onRowFocus and openEpg.
        adapter = ChannelAdapter(
            prefs.channelTextSize,
            { ch -> openChannel(ch) },
            { streamId -> requestEpg(streamId) },
            { ch -> onRowFocus(ch) },
            { ch -> openEpg(ch) }
        )

        binding = ActivityChannelsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Keep the screen on while watching/previewing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.title = intent.getStringExtra(EXTRA_CAT_NAME) ?: getString(R.string.app_name)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // ensurePreviewPlayer checks the same setting, so when preview is off no player is built
        // either.
        binding.previewContainer.visibility =
            if (prefs.previewEnabled) View.VISIBLE else View.GONE
        applyPreviewSize()
        binding.previewBox.setOnClickListener { focusedChannel?.let { enterFullscreen(it) } }

        binding.recycler.layoutManager = LinearLayoutManager(this)
        binding.recycler.adapter = adapter
        // Stored in a field so onRestart and openChannel can reuse it.
        categoryId = intent.getStringExtra(EXTRA_CAT_ID)
        load(categoryId)
    }

    /** Sizes the preview from the preview size setting (0 small / 1 medium / 2 large). */
    private fun applyPreviewSize() {
        // Sizes are in dp and converted below; for example, Medium at density 2.0 gives a
        // container 248 px high and a box 376 px wide.
        val (heightDp, widthDp) = when (prefs.previewSize) {
            0 -> 96 to 150     // Small
            2 -> 160 to 250    // Large
            else -> 124 to 188 // Medium (default)
        }
        val d = resources.displayMetrics.density
        binding.previewContainer.layoutParams.height = (heightDp * d).toInt()
        binding.previewBox.layoutParams.width = (widthDp * d).toInt()
        binding.previewContainer.requestLayout()
    }

    /** Opens the full EPG for a channel. */
    private fun openEpg(ch: LiveStream) {
        // A channel without a stream id cannot open the EPG screen.
        val id = ch.stream_id ?: return
        startActivity(Intent(this, EpgActivity::class.java).apply {
            putExtra(EpgActivity.EXTRA_STREAM_ID, id)
            putExtra(EpgActivity.EXTRA_NAME, ch.name)
            putExtra(EpgActivity.EXTRA_EPG_ID, ch.epg_channel_id)
            putExtra(EpgActivity.EXTRA_CATCHUP, false)
            // Only a tv_archive value of exactly 1 counts as having an archive.
            putExtra(EpgActivity.EXTRA_HAS_ARCHIVE, ch.tv_archive == 1)
        })
    }

    /**
     * The parameter is ignored; the grid opens with no channel extras.
     */
    private fun openCatchup(@Suppress("UNUSED_PARAMETER") ch: LiveStream) {
        // Opens the full catch-up programme guide.
        startActivity(Intent(this, EpgGridActivity::class.java))
    }

    // Create the preview player while the screen is visible.
    override fun onStart() {
        super.onStart()
        ensurePreviewPlayer()
    }

    override fun onStop() {
        super.onStop()
        // A pending debounced preview is cancelled, and the player is set to null, so a late
        // playPreview finds no player.
        releasePreviewPlayer()
    }

    override fun onRestart() {
        super.onRestart()
        // Returning from another screen reloads the list, which clears epgRequested so now/next is
        // resolved again.
        load(categoryId)
    }

    private var categoryId: String? = null

    private fun load(categoryId: String?) {
        // Warm the XMLTV cache so per-row "now/next" is instant.
        lifecycleScope.launch(Dispatchers.IO) {
            // Fire-and-forget: the channel load below does not wait for this.
            EpgStore.ensureLoaded(prefs.epgSources())
        }
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val items = withContext(Dispatchers.IO) { repo.liveStreams(categoryId) }
                // Rows are replaced only after the fetch succeeds; on an exception the old rows
                // stay and a toast is shown.
                rows.clear()
                // The new rows carry no EPG, so each id may be requested again.
                epgRequested.clear()
                rows.addAll(items.map { ChannelRow(it) })
                // Remember this list so the player can step to neighbours.
                ChannelSession.channels = items
                // A copy is passed, so later edits to rows do not alter the list already handed to
                // the adapter.
                adapter.submitList(rows.toList())
            } catch (e: Exception) {
                Toast.makeText(this@ChannelsActivity, R.string.load_failed, Toast.LENGTH_LONG).show()
            }
            // Reached after both success and failure, because the exception is caught above.
            binding.progress.visibility = View.GONE
        }
    }

    /**
     * Lazily resolves now/next for a row. Prefers the preloaded XMLTV EPG
     * and falls back to the Xtream short-EPG API per channel.
     */
    private fun requestEpg(streamId: Long) {
        // The id is marked before the coroutine starts, so repeated binds of the same row never
        // launch a second lookup. An id is resolved at most once per loaded list.
        if (streamId in epgRequested) return
        epgRequested.add(streamId)
        lifecycleScope.launch {
            // Looked up by id, so if the row is gone ch is null and programmesFor receives a null
            // channel id.
            val ch = rows.firstOrNull { it.stream.stream_id == streamId }?.stream
            val fromXmltv: List<Programme>? = EpgStore.programmesFor(ch?.epg_channel_id)
            // Any non-null XMLTV result is used, even an empty one; only null triggers the
            // short-EPG call for 4 entries, and an exception yields an empty list.
            val parsed: List<Programme> = fromXmltv ?: try {
                val raw = withContext(Dispatchers.IO) { repo.shortEpg(streamId, 4) }
                Epg.parse(raw)
            } catch (_: Exception) { emptyList() }
            val cur = Epg.nowPlaying(parsed)
            // Next is the first programme starting at or after the current one ends; with now
            // 20:00–21:00 and entries at 21:00 and 22:00, the 21:00 one is chosen. No current
            // programme means no next.
            val next = cur?.let { n -> parsed.firstOrNull { it.startMs >= n.stopMs } }

            // Searched again after the suspension because load may have replaced rows; if the id
            // is gone the result is dropped.
            val idx = rows.indexOfFirst { it.stream.stream_id == streamId }
            if (idx >= 0) {
                rows[idx] = rows[idx].copy(now = cur, next = next, epgLoaded = true)
                adapter.submitList(rows.toList())
            }
            if (focusedStreamId == streamId) showPreviewEpg(cur)
        }
    }

    // ---- Preview -----------------------------------------------------------

    private fun onRowFocus(ch: LiveStream) {
        focusedChannel = ch
        focusedStreamId = ch.stream_id
        // Focus can come before the row's own bind request; requestEpg would also skip a
        // duplicate.
        ch.stream_id?.let { if (it !in epgRequested) requestEpg(it) }
        if (!prefs.previewEnabled) return

        binding.tvPreviewName.text = ch.name ?: ""
        // Uses whatever now value is already cached; while EPG is pending the text is cleared and
        // requestEpg fills it later.
        val cur = rows.firstOrNull { it.stream.stream_id == ch.stream_id }?.now
        showPreviewEpg(cur)

        // Debounce the preview start while focus moves quickly.
        pendingPreview?.let { handler.removeCallbacks(it) }
        val task = Runnable { playPreview(ch) }
        pendingPreview = task
        // If focus passes three rows within 600 ms, only the last row's stream starts.
        handler.postDelayed(task, 600L)
    }

    private fun showPreviewEpg(cur: Programme?) {
        // Shows time range, three spaces, then title; a missing programme or empty title clears
        // the text.
        binding.tvPreviewEpg.text = if (cur != null && cur.title.isNotEmpty()) {
            Epg.timeRange(cur) + "   " + cur.title
        } else ""
    }

    private fun playPreview(ch: LiveStream) {
        val id = ch.stream_id ?: return
        val player = previewPlayer ?: return
        player.setMediaItem(MediaItem.fromUri(repo.streamUrl(id)))
        player.playWhenReady = true
        player.prepare()
    }

    private fun ensurePreviewPlayer() {
        // Safe to call repeatedly, since an existing player is kept; enterFullscreen relies on
        // this.
        if (!prefs.previewEnabled || previewPlayer != null) return
        val p = ExoPlayer.Builder(this).build()
        binding.previewPlayer.player = p
        previewPlayer = p
    }

    private fun releasePreviewPlayer() {
        pendingPreview?.let { handler.removeCallbacks(it) }
        previewPlayer?.release()
        previewPlayer = null
    }

    // ---- Navigation --------------------------------------------------------

    private fun openChannel(ch: LiveStream) {
        if (ch.stream_id == null) return
        // Hand this group's channels and the chosen position to the player,
        // then release the preview player before opening the full player.
        ChannelSession.channels = rows.map { it.stream }
        // Taken from rows at this moment; if the channel is not found, index -1 becomes 0.
        ChannelSession.index =
            rows.indexOfFirst { it.stream.stream_id == ch.stream_id }.coerceAtLeast(0)
        // Stops the preview stream before the full player starts instead of waiting for onStop.
        releasePreviewPlayer()
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_GROUP, intent.getStringExtra(EXTRA_CAT_NAME))
                .putExtra(PlayerActivity.EXTRA_GROUP_ID, categoryId)
        )
    }

    // ---- Zap + fullscreen ----------------------------------------------------

    private var fullscreen = false
    private var fsIndex = 0
    /**
     * Posted 3 s after each fullscreen play to hide the channel name overlay.
     */
    private val hideFsName = Runnable { binding.tvFsName.visibility = View.GONE }

    private fun enterFullscreen(ch: LiveStream) {
        ensurePreviewPlayer()
        fullscreen = true
        supportActionBar?.hide()
        binding.listContainer.visibility = View.GONE
        binding.previewInfo.visibility = View.GONE
        binding.previewContainer.setPadding(0, 0, 0, 0)
        // Expands the preview to fill the screen; exitFullscreen restores padding and
        // applyPreviewSize restores the sizes.
        binding.previewContainer.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        binding.previewBox.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        binding.previewContainer.requestLayout()
        binding.previewPlayer.useController = true
        val idx = rows.indexOfFirst { it.stream.stream_id == ch.stream_id }
        // A channel not found in rows plays from index 0.
        playFullscreen(idx.coerceAtLeast(0))
    }

    private fun exitFullscreen() {
        fullscreen = false
        handler.removeCallbacks(hideFsName)
        binding.tvFsName.visibility = View.GONE
        binding.previewPlayer.useController = false
        supportActionBar?.show()
        binding.listContainer.visibility = View.VISIBLE
        binding.previewInfo.visibility = View.VISIBLE
        val d = resources.displayMetrics.density
        binding.previewContainer.setPadding(
            (16 * d).toInt(), (10 * d).toInt(), (16 * d).toInt(), (10 * d).toInt(),
        )
        applyPreviewSize()
        // Scrolls to the last zapped channel, then focuses it in a posted task, because the row
        // view exists only after the scroll has been laid out.
        if (fsIndex in rows.indices) {
            binding.recycler.scrollToPosition(fsIndex)
            binding.recycler.post {
                (binding.recycler.layoutManager as? LinearLayoutManager)
                    ?.findViewByPosition(fsIndex)?.requestFocus()
            }
        }
    }

    /** Plays the given row fullscreen and shows its name briefly. */
    private fun playFullscreen(idx: Int) {
        // An out-of-range index or a missing id leaves fsIndex unchanged and plays nothing.
        val ch = rows.getOrNull(idx)?.stream ?: return
        val id = ch.stream_id ?: return
        fsIndex = idx
        ChannelSession.index = idx
        // Cancels a queued focus preview so it cannot replace the fullscreen stream.
        pendingPreview?.let { handler.removeCallbacks(it) }
        previewPlayer?.let { p ->
            p.setMediaItem(MediaItem.fromUri(repo.streamUrl(id)))
            p.playWhenReady = true
            p.prepare()
        }
        binding.tvPreviewName.text = ch.name ?: ""
        binding.tvFsName.text = ch.name ?: ""
        binding.tvFsName.visibility = View.VISIBLE
        handler.removeCallbacks(hideFsName)
        handler.postDelayed(hideFsName, 3000)
    }

    /** Steps through channels while fullscreen, wrapping around. */
    private fun zapFullscreen(dir: Int) {
        if (rows.isEmpty()) return
        // Adding rows.size keeps the result non-negative: with 10 rows, fsIndex 0 and dir -1 give
        // (0-1+10)%10 = 9, and fsIndex 9 with dir 1 gives 0.
        playFullscreen((fsIndex + dir + rows.size) % rows.size)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are intercepted, before the views get them; key-up and other keys
        // pass through.
        if (fullscreen && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK -> { exitFullscreen(); return true }
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { zapFullscreen(-1); return true }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { zapFullscreen(1); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In fullscreen the mapped keys were already consumed in dispatchKeyEvent.
        if (fullscreen) return super.onKeyDown(keyCode, event)
        return when (keyCode) {
            // D-pad RIGHT → catch-up EPG for the focused channel.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                focusedChannel?.let { openCatchup(it) }
                // RIGHT is consumed only once some channel has been focused.
                if (focusedChannel != null) true else super.onKeyDown(keyCode, event)
            }
            // D-pad LEFT → back toward the category list.
            KeyEvent.KEYCODE_DPAD_LEFT -> { finish(); true }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
