/*
 * Shows one channel's programme guide as a scrollable vertical timeline, and starts catch-up
 * playback from the programmes that can be replayed. onCreate reads the intent extras and sets the
 * guide time zone on both formatters. It then builds the repository from the current account. load
 * fetches programmes off the main thread and passes them to buildTimeline. buildTimeline places
 * the hour rules, the programme blocks and the now marker by their top margin, each measured from
 * the same window start. playCatchup and load both use repo, so they can run only once onCreate
 * has assigned it.
 */
package com.vallemex.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.vallemex.app.R
import com.vallemex.app.data.Epg
import com.vallemex.app.data.EpgStore
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.Programme
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.databinding.ActivityEpgBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vertical timeline of one channel's guide.
 *
 * Programmes come from the shared [EpgStore] when it knows the channel's EPG id; otherwise the
 * server's full EPG for the stream is fetched and parsed.
 *
 * Two modes:
 *  - guide: an hour back and two days ahead; on streams with an archive, programmes that have
 *    already started can be played from their start.
 *  - catchup: three days back and an hour ahead.
 *
 * The window is always bounded, so it is built in one pass onto an absolutely-positioned canvas.
 */
class EpgActivity : AppCompatActivity() {

    private lateinit var viewBinding: ActivityEpgBinding
    private lateinit var repo: XtreamRepository
    /**
     * -1 marks a missing stream id; if it is still negative, onCreate finishes before anything is
     * loaded.
     */
    private var streamId = -1L
    private var epgChannelId: String? = null
    private var catchup = false
    private var hasArchive = false
    /**
     * Labels the hour rules with weekday and time, while rangeFmt labels each programme's start
     * and end; both show Epg.zone only after onCreate sets it.
     */
    private val hourFmt = SimpleDateFormat("EEE HH:mm", Locale.getDefault())
    private val rangeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityEpgBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        streamId = intent.getLongExtra(EXTRA_STREAM_ID, -1L)
        epgChannelId = intent.getStringExtra(EXTRA_EPG_ID)
        catchup = intent.getBooleanExtra(EXTRA_CATCHUP, false)
        hasArchive = intent.getBooleanExtra(EXTRA_HAS_ARCHIVE, false)

        // Show all times in the guide time zone chosen in the settings.
        Epg.applyZone(Prefs(this).timeZoneId)
        hourFmt.timeZone = Epg.zone
        rangeFmt.timeZone = Epg.zone

        setSupportActionBar(viewBinding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val name = intent.getStringExtra(EXTRA_NAME) ?: getString(R.string.app_name)
        viewBinding.toolbar.title =
            if (catchup) "$name  ·  ${getString(R.string.catchup_title)}" else name
        viewBinding.toolbar.setNavigationOnClickListener { finish() }

        val acc = Prefs(this).current()
        // Returning here leaves repo unassigned, which is why load is called only after this
        // check.
        if (acc == null || streamId < 0) {
            finish()
            return
        }
        repo = XtreamRepository(acc.server, acc.username, acc.password)
        load()
    }

    private fun load() {
        viewBinding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Any exception from loading the stores, fetching or parsing ends in an empty list, so
            // the user sees the empty message instead of a crash.
            val programmes = try {
                withContext(Dispatchers.IO) {
                    EpgStore.ensureLoaded(Prefs(this@EpgActivity).epgSources())
                    // Only a null result falls back to fetching and parsing the server's full EPG
                    // for the stream; an empty list from the store is used as it is.
                    EpgStore.programmesFor(epgChannelId)
                        ?: Epg.parse(repo.fullEpg(streamId))
                }
            } catch (_: Exception) {
                emptyList()
            }
            viewBinding.progress.visibility = View.GONE
            if (programmes.isEmpty()) viewBinding.tvEmpty.visibility = View.VISIBLE
            else buildTimeline(programmes)
        }
    }

    private val density get() = resources.displayMetrics.density
    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(v: Int) = (v * density).toInt()

    private fun buildTimeline(programmes: List<Programme>) {
        // Two dp per minute makes one hour 120 dp tall.
        val minute = 2f * density // px per minute
        val gutter = dp(60)
        val now = System.currentTimeMillis()
        val windowStart: Long
        val windowEnd: Long
        if (catchup) {
            // Three days back, plus an hour of forward context.
            windowStart = now - 72 * 60 * 60_000L
            windowEnd = now + 60 * 60_000L
        } else {
            // An hour of past context.
            windowStart = now - 60 * 60_000L
            windowEnd = now + 48 * 60 * 60_000L // two days of future guide
        }

        // Pixel offset from the window start; for example, at density 2 a time 90 minutes after
        // windowStart maps to 90 × 4 = 360 px. Times before the window give negative values.
        fun yOf(ms: Long) = ((ms - windowStart) / 60_000f * minute).toInt()

        val canvas = viewBinding.timeline
        // Sizes the canvas to the whole window: 49 hours (5880 dp) in guide mode, or 73 hours
        // (8760 dp) in catchup mode.
        canvas.layoutParams.height = yOf(windowEnd)
        canvas.requestLayout()

        val c = { id: Int -> ContextCompat.getColor(this, id) }
        val gridColor = c(R.color.surface2)
        val block = c(R.color.surface)
        val playable = c(R.color.focus)
        val current = c(R.color.accent)
        val textColor = c(R.color.text)
        val dim = c(R.color.textDim)

        // Hour rules + labels, on whole hours of the guide time zone.
        val offset = Epg.zone.getOffset(windowStart)
        // Moves to wall-clock time in the zone, floors to the hour, adds one hour and moves back.
        // With offset +1 h and a start of 10:25 local time, the first rule falls at 11:00 local.
        // The offset is read once, at windowStart.
        var t = (windowStart + offset) / 3_600_000L * 3_600_000L + 3_600_000L - offset
        while (t <= windowEnd) {
            val y = yOf(t)
            canvas.addView(View(this).apply { setBackgroundColor(gridColor) },
                FrameLayout.LayoutParams(-1, dp(1)).apply { topMargin = y })
            canvas.addView(TextView(this).apply {
                text = hourFmt.format(Date(t))
                setTextColor(dim)
                textSize = 11f
            }, FrameLayout.LayoutParams(gutter, -2).apply { topMargin = y + dp(2); leftMargin = dp(8) })
            t += 3_600_000L
        }

        for (p in programmes) {
            // Drops programmes that lie wholly outside the window but keeps those that partly
            // overlap it.
            if (p.stopMs <= windowStart || p.startMs >= windowEnd) continue
            // A programme that began before the window is clipped to start at the top of the
            // canvas.
            val top = yOf(p.startMs).coerceAtLeast(0)
            // Enforces a 24 dp minimum so short programmes stay readable, then takes 2 dp off to
            // leave a gap between neighbours; a 10-minute programme is 20 dp, raised to 24 and
            // drawn at 22.
            val height = (yOf(p.stopMs) - top).coerceAtLeast(dp(24)) - dp(2)
            val isNow = p.startMs <= now && now < p.stopMs
            // Replayable only when the stream has an archive and the programme has already started.
            val replayable = hasArchive && p.startMs <= now
            canvas.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(if (replayable) playable else block)
                setPadding(dp(10), dp(4), dp(10), dp(4))
                addView(TextView(context).apply {
                    val range = "${rangeFmt.format(Date(p.startMs))} – ${rangeFmt.format(Date(p.stopMs))}"
                    text = if (replayable) "▶  $range" else range
                    setTextColor(if (isNow) current else dim)
                    textSize = 11f
                })
                addView(TextView(context).apply {
                    text = p.title
                    setTextColor(textColor)
                    textSize = 13f
                    maxLines = 2
                })
                if (replayable) {
                    // Only replayable blocks take focus, so D-pad navigation stops on playable
                    // entries alone.
                    isFocusable = true
                    isClickable = true
                    setOnClickListener { playCatchup(p) }
                }
            }, FrameLayout.LayoutParams(-1, height).apply {
                topMargin = top
                leftMargin = gutter
                rightMargin = dp(10)
            })
        }

        // "Now" line.
        val nowY = yOf(now)
        canvas.addView(View(this).apply { setBackgroundColor(current) },
            FrameLayout.LayoutParams(-1, dp(2)).apply { topMargin = nowY })
        canvas.addView(TextView(this).apply {
            text = getString(R.string.now_marker)
            setTextColor(current)
            textSize = 10f
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(gutter, -2).apply { topMargin = nowY - dp(14); leftMargin = dp(4) })

        // Live: open on now (a little context above it). Catchup: open at the top, on the oldest
        // replayable programmes.
        val openAt = if (catchup) 0 else (nowY - dp(120)).coerceAtLeast(0)
        // Posted so the scroll happens after layout has applied the new canvas height; scrolling
        // earlier could be clamped to the old size.
        viewBinding.scroll.post { viewBinding.scroll.scrollTo(0, openAt) }
    }

    private fun playCatchup(p: Programme) {
        // Whole minutes, truncated and at least one; a programme of 45 min 30 s asks for 45
        // minutes.
        val durationMin = ((p.stopMs - p.startMs) / 60_000).toInt().coerceAtLeast(1)
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(PlayerActivity.EXTRA_URL, repo.catchupUrl(streamId, p.startMs, durationMin))
                .putExtra(PlayerActivity.EXTRA_TITLE, p.title)
                .putExtra(PlayerActivity.EXTRA_STREAM_ID, streamId),
        )
    }

    /**
     * Intent extra keys that callers use to start this screen and that onCreate reads back.
     */
    companion object {
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_NAME = "name"
        const val EXTRA_EPG_ID = "epg_id"
        const val EXTRA_CATCHUP = "catchup"
        const val EXTRA_HAS_ARCHIVE = "has_archive"
    }
}
