/*
 * Plays either a live channel from the zap list held in ChannelSession or a single URL passed in
 * the intent for catch-up or VOD, on an ExoPlayer that onStart builds and onStop releases. In live
 * mode, loadCurrent starts the stream, fills the overlay, records history and prefs, then loadEpg
 * fills programme details asynchronously and drops them if the channel changed meanwhile. Whether
 * directUrl is null decides key handling: set, the player controller gets the keys; null, keys zap
 * and toggle the overlay. goLive turns a catch-up session into live playback by clearing
 * directUrl. The overlay hides itself 6s after it is shown or after the last key, and the clock
 * refreshes every 20s while the activity is started.
 */
package com.vallemex.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.vallemex.app.R
import com.vallemex.app.data.Epg
import com.vallemex.app.data.EpgStore
import com.vallemex.app.data.LiveStream
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.databinding.ActivityPlayerBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Live TV player. DPAD-first remote control:
 *  - CH+/CH-                        : zap to previous/next channel, with OSD
 *  - DPAD LEFT / CENTER / ENTER     : exit while the overlay is hidden
 *  - UP/DOWN                        : show overlay
 *  - BACK                           : hide overlay, or exit
 * State (zap list + index) lives in the ChannelSession singleton.
 */
class PlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPlayerBinding
    /**
     * Null before onStart and after onStop; initPlayer builds it only when it is null.
     */
    private var player: ExoPlayer? = null
    private lateinit var repo: XtreamRepository
    private lateinit var prefs: Prefs
    private var channels: List<LiveStream> = emptyList()
    /**
     * Position in channels; jumpTo mirrors it into ChannelSession.index.
     */
    private var index = 0
    /**
     * Non-null means catch-up/VOD mode; goLive sets it back to null.
     */
    private var directUrl: String? = null
    /**
     * Defaults to -1 when the extra is absent; only a value above 0 enables the Live button and
     * goLive.
     */
    private var catchupLiveId: Long = -1L
    /**
     * Bound to the main looper, so the posted runnables can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var stripAdapter: ChannelStripAdapter? = null

    private val clockFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * One shared instance, so that removeCallbacks can cancel the pending auto-hide before a new
     * one is scheduled.
     */
    private val hideRun = Runnable { setOverlay(false) }
    /**
     * Reposts itself every 20s until onStop removes it.
     */
    private val clockRun = object : Runnable {
        override fun run() {
            binding.tvClock.text = clockFmt.format(Date())
            handler.postDelayed(this, 20_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        prefs = Prefs(this)
        // The zone is applied here and the clock formatter takes it in onStart, so the clock and
        // EPG times share one zone, also after Settings changes it.
        Epg.applyZone(prefs.timeZoneId)
        // Without a current account the activity finishes here, before repo is assigned.
        val acc = prefs.current() ?: return finish()
        repo = XtreamRepository(acc.server, acc.username, acc.password)
        directUrl = intent.getStringExtra(EXTRA_URL)
        catchupLiveId = intent.getLongExtra(EXTRA_STREAM_ID, -1L)

        binding.tvGroup.text = intent.getStringExtra(EXTRA_GROUP) ?: getString(R.string.app_name)
        binding.btnLive.setOnClickListener { goLive() }

        if (directUrl == null) {
            // Load the current zap list
            channels = ChannelSession.channels
            index = ChannelSession.index
            // An empty zap list leaves nothing to play, so the activity closes.
            if (channels.isEmpty()) return finish()
            binding.strip.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            // The strip lists ChannelSession.recent rather than the whole zap list; a tap goes
            // through playChannel, which looks the channel up in channels.
            stripAdapter = ChannelStripAdapter(ChannelSession.recent, ::playChannel)
            binding.strip.adapter = stripAdapter
        } else {
            // A direct URL has no zap list, so the recent-channels row is hidden.
            binding.stripRow.visibility = View.GONE
        }

        binding.btnGuide.setOnClickListener {
            startActivity(Intent(this, EpgGridActivity::class.java))
        }
        // The History button only shows a toast with its label.
        binding.btnHistory.setOnClickListener { toast(getString(R.string.history)) }
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }

    private fun initPlayer() {
        // A second call while a player exists would otherwise build another one and leave the
        // first unreleased.
        if (player != null) return
        // True for catch-up/VOD; live playback gets tunneling and the forced highest bitrate
        // below.
        val isPlayback = directUrl != null
        // Decoder fallback on; extension (FFmpeg) software decoders are excluded.
        val renderers = DefaultRenderersFactory(this)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        // Clear video size caps; tunneling and highest bitrate only for live.
        val trackSelector = DefaultTrackSelector(this).apply {
            parameters = buildUponParameters()
                .setTunnelingEnabled(!isPlayback)
                .clearVideoSizeConstraints()
                .apply { if (!isPlayback) setForceHighestSupportedBitrate(true) }
                .build()
        }
        // Start fast (1s) with a buffer window of up to 50s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                15_000,                       // min — keep this much buffered
                50_000,                       // max — download ahead up to this
                1_000,                        // start playback quickly
                2_000,                        // resume after a stall quickly
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // The listener refreshes the resolution and audio badges on video size changes, on track
        // changes and once playback reaches READY.
        player = ExoPlayer.Builder(this, renderers)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(30_000)
            .build().apply {
                binding.playerView.player = this
                addListener(object : Player.Listener {
                    override fun onVideoSizeChanged(videoSize: VideoSize) = updateBadges()
                    override fun onTracksChanged(tracks: Tracks) = updateBadges()
                    override fun onPlaybackStateChanged(state: Int) {
                        if (state == Player.STATE_READY) updateBadges()
                    }
                })
            }
        // After Go live a catch-up start has no zap list, so the live stream is loaded again.
        if (directUrl != null) loadDirect() else if (channels.isEmpty()) goLive() else loadCurrent()
    }

    /**
     * Plays the intent URL and switches the overlay to playback layout: EPG and channel fields
     * hidden, seek controller on.
     */
    private fun loadDirect() {
        val url = directUrl ?: return
        player?.apply {
            setMediaItem(MediaItem.fromUri(url)); playWhenReady = true; prepare()
        }
        binding.tvTitle.text = intent.getStringExtra(EXTRA_TITLE) ?: "—"
        binding.tvTime.visibility = View.GONE
        binding.tvRemain.visibility = View.GONE
        binding.tvChan.visibility = View.GONE
        binding.tvDesc.visibility = View.GONE
        binding.tvNext.visibility = View.GONE
        binding.pbProg.visibility = View.GONE
        binding.playerView.useController = true   // show seek bar + play/pause
        binding.playerView.controllerShowTimeoutMs = 4000
        // The Live button appears only when the intent carried a positive live stream id to return
        // to.
        binding.btnLive.visibility = if (catchupLiveId > 0) View.VISIBLE else View.GONE
        setOverlay(true)
    }

    private fun goLive() {
        // Without a positive live stream id this does nothing and catch-up playback continues.
        val sid = catchupLiveId.takeIf { it > 0 } ?: return
        // Clearing directUrl switches key handling to live mode; later onStart calls, with no zap
        // list, come back here.
        directUrl = null
        binding.playerView.useController = false
        binding.btnLive.visibility = View.GONE
        player?.apply {
            setMediaItem(MediaItem.fromUri(repo.streamUrl(sid)))
            playWhenReady = true; prepare()
        }
        setOverlay(true)
    }

    /**
     * Returns without playing if index is out of range or the channel has no stream_id.
     */
    private fun loadCurrent() {
        val ch = channels.getOrNull(index) ?: return
        val sid = ch.stream_id ?: return
        player?.apply {
            setMediaItem(MediaItem.fromUri(repo.streamUrl(sid)))
            playWhenReady = true
            prepare()
        }
        binding.ivLogo.load(ch.stream_icon) {
            placeholder(R.drawable.ic_tv)
            error(R.drawable.ic_tv)
        }
        // With num null at index 4 and name "News" this shows "5  News"; trim drops the trailing
        // spaces when name is null.
        binding.tvChan.text = "${ch.num ?: (index + 1)}  ${ch.name ?: ""}".trim()
        binding.tvChan.visibility = View.VISIBLE
        binding.tvTitle.text = ch.name ?: "—"

        // Record in the recent "zap history" and highlight current in the strip.
        ChannelSession.addRecent(ch)
        // The stream and its group are stored in prefs each time a channel plays.
        prefs.lastStreamId = sid
        prefs.lastCategoryId = intent.getStringExtra(EXTRA_GROUP_ID) ?: ""
        prefs.lastCategoryName = intent.getStringExtra(EXTRA_GROUP) ?: ""
        stripAdapter?.setCurrentId(ch.stream_id)
        // Scrolls the strip back to its first position after the recent list is updated.
        binding.strip.scrollToPosition(0)

        setOverlay(true)
        // Runs last, so the overlay shows the channel name until the programme info arrives.
        loadEpg(sid, ch)
    }

    /** Zap to a channel picked from the bottom strip. */
    fun playChannel(ch: LiveStream) {
        // Matches by stream_id; a channel not in the zap list is ignored.
        val i = channels.indexOfFirst { it.stream_id == ch.stream_id }
        if (i >= 0) jumpTo(i)
    }

    private fun loadEpg(sid: Long, ch: LiveStream) {
        lifecycleScope.launch {
            // Programmes already held in EpgStore are used first; otherwise a short EPG of 4
            // entries is fetched on the IO dispatcher, and any failure yields an empty list, which
            // leads to the plain channel-name branch.
            val progs = EpgStore.programmesFor(ch.epg_channel_id) ?: try {
                Epg.parse(withContext(Dispatchers.IO) { repo.shortEpg(sid, 4) })
            } catch (e: Exception) {
                emptyList()
            }
            // The user may have zapped while the fetch ran; results for a channel that is no
            // longer current are dropped.
            if (channels.getOrNull(index)?.stream_id != sid) return@launch
            val now = Epg.nowPlaying(progs)
            if (now != null && now.title.isNotEmpty()) {
                binding.tvTitle.text = now.title
                binding.tvTime.text = Epg.timeRange(now)
                binding.tvTime.visibility = View.VISIBLE

                // Time remaining
                val minsLeft = ceil((now.stopMs - System.currentTimeMillis()) / 60_000f).toInt()
                if (minsLeft in 1..100_000) {
                    binding.tvRemain.text = getString(R.string.min_left, minsLeft)
                    binding.tvRemain.visibility = View.VISIBLE
                } else binding.tvRemain.visibility = View.GONE

                // Description
                if (now.description.isNotEmpty()) {
                    binding.tvDesc.text = now.description
                    binding.tvDesc.visibility = View.VISIBLE
                } else binding.tvDesc.visibility = View.GONE

                // Next programme
                val next = progs.firstOrNull { it.startMs >= now.stopMs }
                if (next != null) {
                    binding.tvNext.text = getString(R.string.next_prefix, next.title)
                    binding.tvNext.visibility = View.VISIBLE
                } else binding.tvNext.visibility = View.GONE

                val p = now.progress()
                // A negative progress shows as 0; 0.42 becomes 42.
                binding.pbProg.progress = if (p >= 0f) (p * 100).toInt() else 0
                binding.pbProg.visibility = View.VISIBLE
            } else {
                binding.tvTitle.text = ch.name ?: "—"
                binding.tvTime.visibility = View.GONE
                binding.tvRemain.visibility = View.GONE
                binding.tvDesc.visibility = View.GONE
                binding.tvNext.visibility = View.GONE
                binding.pbProg.visibility = View.GONE
            }
        }
    }

    /**
     * Called from the player listener; reads the player's current video and audio formats, and
     * hides a badge whenever its value is missing.
     */
    private fun updateBadges() {
        // Video resolution + FPS
        val vf = player?.videoFormat
        if (vf != null && vf.height > 0) {
            val res = when {
                // Height alone picks the label: 1080 gives FULL HD, 1079 gives HD, and anything
                // below 720 gives SD.
                vf.height >= 2160 -> "4K"
                vf.height >= 1080 -> "FULL HD"
                vf.height >= 720  -> "HD"
                else              -> "SD"
            }
            binding.badgeRes.text = res
            binding.badgeRes.visibility = View.VISIBLE
            // An unknown frame rate is not above 0, so the FPS badge hides.
            if (vf.frameRate > 0) {
                binding.badgeFps.text = "${vf.frameRate.roundToInt()} FPS"
                binding.badgeFps.visibility = View.VISIBLE
            } else binding.badgeFps.visibility = View.GONE
        } else {
            binding.badgeRes.visibility = View.GONE
            binding.badgeFps.visibility = View.GONE
        }

        // Audio
        val af = player?.audioFormat
        if (af != null && af.channelCount > 0) {
            binding.badgeAud.text = when (af.channelCount) {
                // Common layouts get names; any other count, such as 3, shows as "3CH".
                1 -> "MONO"; 2 -> "STEREO"; 6 -> "5.1"; 8 -> "7.1"
                else -> "${af.channelCount}CH"
            }
            binding.badgeAud.visibility = View.VISIBLE
        } else {
            binding.badgeAud.visibility = View.GONE
        }
    }

    private fun jumpTo(i: Int) {
        // Out-of-range indices are ignored, so index never points past channels.
        if (i !in channels.indices) return
        index = i
        // Written back to the session so the zap position survives leaving and reopening the
        // player.
        ChannelSession.index = i
        loadCurrent()
    }

    private fun zap(delta: Int) {
        if (directUrl != null || channels.isEmpty()) return
        // Adding the size first keeps the sum non-negative for a delta of -1: index 0 with 10
        // channels goes to 9.
        jumpTo((index + delta + channels.size) % channels.size)   // wraps & never negative
    }

    private fun setOverlay(show: Boolean) {
        val v = if (show) View.VISIBLE else View.GONE
        binding.bottomOverlay.visibility = v
        binding.topBar.visibility = v
        // Any pending hide is cancelled first, so only the latest show counts and hiding leaves no
        // stale timer.
        handler.removeCallbacks(hideRun)
        if (show) {
            // The clock is refreshed at once instead of waiting up to 20s for clockRun.
            binding.tvClock.text = clockFmt.format(Date())
            handler.postDelayed(hideRun, 6000)   // auto-hide
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key-ups pass through unchanged.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        if (directUrl != null) {
            // Catch-up/VOD: let the player controller drive seek; BACK exits
            if (event.keyCode == KeyEvent.KEYCODE_BACK) { finish(); return true }
            return super.dispatchKeyEvent(event)
        }
        val overlay = binding.bottomOverlay.visibility == View.VISIBLE
        when (event.keyCode) {
            // CH+ moves to the previous index and CH- to the next, with wrap-around at both ends.
            KeyEvent.KEYCODE_CHANNEL_UP -> { zap(-1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN -> { zap(1); return true }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // With the overlay visible, LEFT falls through to normal focus handling and
                // restarts the hide timer.
                if (!overlay) { finish(); return true }
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!overlay) { setOverlay(true); return true }
            }
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                if (!overlay) { finish(); return true }
            }
            KeyEvent.KEYCODE_BACK -> {
                if (overlay) { setOverlay(false); return true }
                finish(); return true
            }
        }
        // Any key not consumed above while the overlay is visible restarts the 6s auto-hide, so
        // the overlay stays up while the user navigates it.
        if (overlay) {
            handler.removeCallbacks(hideRun)
            handler.postDelayed(hideRun, 6000)
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Setting player to null lets the next onStart build a fresh player and load the stream again
     * through initPlayer.
     */
    private fun releasePlayer() {
        handler.removeCallbacks(hideRun)
        player?.release(); player = null
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The formatter takes the zone before initPlayer, whose overlay call formats the clock.
     */
    override fun onStart() { super.onStart(); clockFmt.timeZone = Epg.zone; initPlayer(); handler.post(clockRun) }
    override fun onStop() { super.onStop(); handler.removeCallbacks(clockRun); releasePlayer() }

    /**
     * Intent extra keys read in onCreate, loadDirect and loadCurrent.
     */
    companion object {
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_GROUP = "group"
        const val EXTRA_GROUP_ID = "group_id"
    }
}
