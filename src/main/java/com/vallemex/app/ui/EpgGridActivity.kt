/*
 * Shows a scrollable catch-up guide for the current account's archive channels, covering three
 * days back to one hour ahead. onCreate sets the guide time zone, the time window and the pixel
 * scale; load then gathers programmes and hands them to EpgGridAdapter. The shared ScrollSync
 * keeps the ruler strip and every row at one horizontal offset. Tapping a programme opens
 * PlayerActivity with a catch-up URL built from its start and length.
 */
package com.vallemex.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.vallemex.app.R
import com.vallemex.app.data.Epg
import com.vallemex.app.data.EpgStore
import com.vallemex.app.data.LiveStream
import com.vallemex.app.data.Prefs
import com.vallemex.app.data.Programme
import com.vallemex.app.data.XtreamRepository
import com.vallemex.app.databinding.ActivityEpgGridBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Catch-up programme grid: channels with an archive as rows, time on the
 * X axis (horizontal scroll kept in step by [ScrollSync]). A fixed ruler
 * strip at the top draws the hour gridlines and a "now" line.
 */
class EpgGridActivity : AppCompatActivity() {

    private lateinit var binding: ActivityEpgGridBinding
    private lateinit var repo: XtreamRepository
    /**
     * One instance is shared by the ruler and the adapter, so every registered view scrolls to the
     * same X.
     */
    private val sync = ScrollSync()

    /**
     * These window fields are set only when at least one archive channel exists; otherwise they
     * stay 0 and nothing reads them.
     */
    private var now = 0L
    private var windowStart = 0L
    private var windowEnd = 0L
    private var pxPerMin = 4f
    private var contentWidthPx = 0

    private val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFmt = SimpleDateFormat("EEE dd", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEpgGridBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.title = getString(R.string.catchup_title)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // The zone must be applied before it is copied into the two formatters, or their labels
        // use the previous zone.
        Epg.applyZone(Prefs(this).timeZoneId)
        timeFmt.timeZone = Epg.zone
        dateFmt.timeZone = Epg.zone

        val acc = Prefs(this).current()
        // Without a saved account no repository can be built, so the screen closes.
        if (acc == null) { finish(); return }
        repo = XtreamRepository(acc.server, acc.username, acc.password)

        // Only channels flagged as having an archive (tv_archive == 1).
        val channels = ChannelSession.channels.filter { it.tv_archive == 1 }.take(MAX_CHANNELS)
        if (channels.isEmpty()) {
            binding.tvEmpty.text = getString(R.string.no_catchup)
            binding.tvEmpty.visibility = View.VISIBLE
            return
        }

        now = System.currentTimeMillis()
        windowStart = now - 3L * 24 * 3_600_000L // 3 days back
        windowEnd = now + 1 * 3_600_000L         // 1 h ahead
        pxPerMin = 4f * density
        // The window spans 73 hours, or 4380 minutes; at density 2, pxPerMin is 8, so the content
        // is 35040 px wide.
        contentWidthPx = (((windowEnd - windowStart) / 60_000f) * pxPerMin).toInt()

        binding.grid.layoutManager = LinearLayoutManager(this)
        load(channels)
    }

    private fun load(channels: List<LiveStream>) {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Programmes come from the local EPG store first; only the
            // channels it has nothing for are fetched from the server,
            // 8 at a time. A failed fetch yields an empty list.
            val programmes = HashMap<Long, List<Programme>>()
            // The try wraps the whole IO block, so an exception keeps whatever entries were
            // already put into the map.
            try {
            withContext(Dispatchers.IO) {
                EpgStore.ensureLoaded(Prefs(this@EpgGridActivity).epgSources())
                for (ch in channels) {
                    val id = ch.stream_id ?: continue
                    EpgStore.programmesFor(ch.epg_channel_id)?.let { programmes[id] = it }
                }
                // This runs after the store lookups, so only channels the local store had nothing
                // for reach the server.
                val missing = channels.filter { it.stream_id != null && it.stream_id !in programmes }
                // Each chunk of 8 requests is awaited before the next starts, which caps
                // concurrent fetches at 8.
                for (chunk in missing.chunked(8)) {
                    chunk.map { ch ->
                        val id = ch.stream_id!!
                        async {
                            // A failed fetch or parse is stored as an empty list, so that channel
                            // still gets a row.
                            id to runCatching { Epg.parse(repo.fullEpg(id)) }.getOrDefault(emptyList())
                        }
                    }.awaitAll().forEach { (id, result) -> programmes[id] = result }
                }
            }
            } catch (_: Exception) { /* whatever was loaded so far is still shown */ }
            binding.progress.visibility = View.GONE

            // all() is also true for an empty map, so an early failure with nothing loaded shows
            // the empty view too.
            if (programmes.values.all { it.isEmpty() }) {
                binding.tvEmpty.visibility = View.VISIBLE
                return@launch
            }

            buildRuler()
            binding.grid.adapter = EpgGridAdapter(
                this@EpgGridActivity, channels, programmes,
                windowStart, windowEnd, pxPerMin, contentWidthPx, now, sync,
            ) { ch, p -> playCatchup(ch, p) }

            // Open scrolled so "now" sits in the centre.
            val half = resources.displayMetrics.widthPixels / 2
            // With now 72 h after windowStart at 8 px/min, nowX is 34560; on a 1080 px screen the
            // target is 34020.
            val nowX = xOf(now).coerceAtLeast(0)
            val target = (nowX - half).coerceAtLeast(0)
            // The offset is stored before registration so rows bound later start there; the ruler
            // scroll is posted so it runs after layout.
            sync.scrollX = target
            sync.register(binding.rulerScroll)
            binding.rulerScroll.post { binding.rulerScroll.scrollTo(target, 0) }
        }
    }

    /** Hour gridlines + the now line, inside the fixed ruler strip. */
    private fun buildRuler() {
        val ruler = binding.ruler
        ruler.layoutParams.width = contentWidthPx
        ruler.requestLayout()
        val gridColor = ContextCompat.getColor(this, R.color.surface2)
        val nowColor = ContextCompat.getColor(this, R.color.accent)
        val textColor = ContextCompat.getColor(this, R.color.text)
        val dimColor = ContextCompat.getColor(this, R.color.textDim)

        // Hour-aligned ticks, label beside each.
        val offset = Epg.zone.getOffset(windowStart)
        // Example: zone +1 h and windowStart 09:30 UTC (10:30 local) give local hour 10, plus one
        // is 11:00 local, so the first tick is 10:00 UTC.
        val firstHour = ((windowStart + offset) / 3_600_000L + 1) * 3_600_000L - offset
        // Ticks fall on whole hours of the guide time zone, starting strictly after windowStart
        // even when it is already on the hour.
        var hour = firstHour
        // The comparison is inclusive, so a tick exactly at windowEnd is drawn.
        while (hour <= windowEnd) {
            val x = xOf(hour)
            ruler.addView(
                View(this).apply { setBackgroundColor(gridColor) },
                FrameLayout.LayoutParams(dp(1), FrameLayout.LayoutParams.MATCH_PARENT)
                    .apply { leftMargin = x },
            )
            ruler.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        text = timeFmt.format(Date(hour))
                        setTextColor(textColor); textSize = 11f
                    })
                    addView(TextView(context).apply {
                        text = dateFmt.format(Date(hour))
                        setTextColor(dimColor); textSize = 9f
                    })
                },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ).apply { leftMargin = x + dp(4); topMargin = dp(1) },
            )
            hour += 3_600_000L
        }
        // "Now" line.
        ruler.addView(
            View(this).apply { setBackgroundColor(nowColor) },
            FrameLayout.LayoutParams(dp(2), FrameLayout.LayoutParams.MATCH_PARENT)
                .apply { leftMargin = xOf(now).coerceAtLeast(0) },
        )
    }

    /**
     * The mapping is linear from windowStart; earlier times give negative X, which callers clamp
     * to 0.
     */
    private fun xOf(ms: Long) = (((ms - windowStart) / 60_000f) * pxPerMin).toInt()

    private val density get() = resources.displayMetrics.density
    /**
     * The result is truncated, so dp(1) at density 1.5 gives 1 px.
     */
    private fun dp(v: Int) = (v * density).toInt()

    private fun playCatchup(ch: LiveStream, p: Programme) {
        val id = ch.stream_id ?: return
        // A 90-minute programme gives 90; a stop time at or before the start still gives 1.
        val minutes = ((p.stopMs - p.startMs) / 60_000).toInt().coerceAtLeast(1)
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra(PlayerActivity.EXTRA_URL, repo.catchupUrl(id, p.startMs, minutes))
            putExtra(PlayerActivity.EXTRA_TITLE, p.title)
            putExtra(PlayerActivity.EXTRA_STREAM_ID, id)
        })
    }

    /**
     * The cap applies after the archive filter, in ChannelSession order.
     */
    companion object {
        /** Maximum number of channel rows. */
        private const val MAX_CHANNELS = 60
    }
}
