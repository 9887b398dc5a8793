/*
 * Binds one row per channel by rebuilding the row's timeline children from scratch on every bind.
 * Each child's position and width come from converting epoch milliseconds to pixels with xOf, so
 * windowStart, pxPerMin and contentWidthPx must describe the same window. Colours are resolved
 * once at construction and shared by every block. Each row's scroll view is passed to sync on
 * attach and withdrawn on detach.
 */
package com.vallemex.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.vallemex.app.R
import com.vallemex.app.data.LiveStream
import com.vallemex.app.data.Programme
import com.vallemex.app.databinding.ItemEpgRowBinding

/**
 * Each row = the channel column + a timeline of [contentWidthPx].
 * Programmes overlapping the window are placed absolutely by their
 * start/end time. A "now" line marks the present. Horizontal scroll is
 * kept in sync across all rows via [sync].
 */
class EpgGridAdapter(
    private val ctx: Context,
    private val channels: List<LiveStream>,
    private val epg: Map<Long, List<Programme>>,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val pxPerMin: Float,
    private val contentWidthPx: Int,
    private val now: Long,
    private val sync: ScrollSync,
    private val onPlay: (LiveStream, Programme) -> Unit
) : RecyclerView.Adapter<EpgGridAdapter.VH>() {

    private val density = ctx.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()
    /**
     * Converts a time to an x offset: milliseconds since windowStart become minutes, then pixels.
     * With pxPerMin 4, a time 90 minutes after windowStart gives 360. Times before windowStart
     * give negative values, so callers clamp to 0.
     */
    private fun xOf(ms: Long) = (((ms - windowStart) / 60000f) * pxPerMin).toInt()

    private val colBlock = ContextCompat.getColor(ctx, R.color.surface)
    private val colNow = ContextCompat.getColor(ctx, R.color.accent)
    private val colText = ContextCompat.getColor(ctx, R.color.text)

    inner class VH(val v: ItemEpgRowBinding) : RecyclerView.ViewHolder(v.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemEpgRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = channels.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = channels[position]
        holder.v.channelName.text = ch.name ?: "—"
        holder.v.chLogo.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(ctx, Palette.at(position)))
        holder.v.chLogo.load(ch.stream_icon) {
            placeholder(R.drawable.ic_tv)
            error(R.drawable.ic_tv)
        }

        val body = holder.v.rowBody
        // Holders are recycled, so blocks left from a previously bound channel must be cleared or
        // they would stack under the new ones.
        body.removeAllViews()
        // The body gets the full timeline width even when the channel has few or no programmes.
        body.layoutParams.width = contentWidthPx
        body.requestLayout()

        val progs = epg[ch.stream_id].orEmpty()
        val hasArchive = ch.tv_archive == 1

        for (p in progs) {
            // Skips programmes wholly outside the window; one ending exactly at windowStart or
            // starting exactly at windowEnd is also skipped.
            if (p.stopMs <= windowStart || p.startMs >= windowEnd) continue
            // A programme that began before the window is clamped to the left edge.
            val l = maxOf(0, xOf(p.startMs))
            // Blocks span at least 44dp, then 2dp is removed as a gap. At density 1 with l 100 and
            // stop x 120, r is 144 minus 2, giving width 42.
            val r = maxOf(xOf(p.stopMs), l + dp(44)) - dp(2)
            val width = r - l
            // A programme counts as past once it has started, so the one currently airing also
            // counts. It is playable only if the channel's tv_archive equals 1.
            val past = p.startMs <= now
            val playable = past && hasArchive

            val block = TextView(ctx).apply {
                text = p.title
                setTextColor(colText)
                textSize = 11f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(8), dp(4), dp(8), dp(4))
                if (playable) {
                    isFocusable = true; isClickable = true
                    setBackgroundResource(R.drawable.epg_block_playable)
                    setOnClickListener { onPlay(ch, p) }
                } else setBackgroundColor(colBlock)
            }
            val lp = FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                leftMargin = l; topMargin = dp(2); bottomMargin = dp(2)
            }
            body.addView(block, lp)
        }

        // "Now" marker line.
        val nowLine = View(ctx).apply { setBackgroundColor(colNow) }
        // The marker is 2dp wide. It is clamped to 0 when now precedes the window, but not clamped
        // at the right end.
        val nl = FrameLayout.LayoutParams(dp(2), FrameLayout.LayoutParams.MATCH_PARENT).apply {
            leftMargin = maxOf(0, xOf(now))
        }
        body.addView(nowLine, nl)
    }

    /**
     * Registration is tied to the attach and detach lifecycle rather than to binding.
     */
    override fun onViewAttachedToWindow(holder: VH) {
        sync.register(holder.v.rowScroll)
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        sync.unregister(holder.v.rowScroll)
    }
}
