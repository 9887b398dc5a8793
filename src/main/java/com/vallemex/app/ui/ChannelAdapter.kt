/*
 * Binds ChannelRow items to channel tiles, where each row is a live stream plus optional current
 * and next programmes. Each tile shows the name, logo, catch-up marker and EPG lines. Binding also
 * drives EPG loading: a row whose epgLoaded flag is false asks for data through onNeedEpg. When a
 * list with the filled-in row is submitted, DIFF sees changed contents and the tile is bound
 * again. Clicks, long clicks and gains of focus pass the stream to their callbacks.
 */
package com.vallemex.app.ui

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.vallemex.app.R
import com.vallemex.app.data.LiveStream
import com.vallemex.app.databinding.ItemChannelBinding

class ChannelAdapter(
    private val textSizeSp: Int,
    private val onClick: (LiveStream) -> Unit,
    private val onNeedEpg: (streamId: Long) -> Unit,
    private val onFocus: (LiveStream) -> Unit = {},
    private val onLongClick: (LiveStream) -> Unit = {}
) : ListAdapter<ChannelRow, ChannelAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ChannelRow>() {
            override fun areItemsTheSame(a: ChannelRow, b: ChannelRow) =
                a.stream.stream_id == b.stream.stream_id
            // Contents compare only the id, the loaded flag, the current title and start, and the
            // next title. Other changes, such as a new name, logo or next start time, do not cause
            // a rebind.
            override fun areContentsTheSame(a: ChannelRow, b: ChannelRow) =
                a.stream.stream_id == b.stream.stream_id &&
                a.epgLoaded == b.epgLoaded &&
                a.now?.title == b.now?.title &&
                a.now?.startMs == b.now?.startMs &&
                a.next?.title == b.next?.title
        }
    }

    inner class VH(val v: ItemChannelBinding) : RecyclerView.ViewHolder(v.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(ItemChannelBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = getItem(position)
        val ch = row.stream
        val ctx = holder.v.root.context

        // Name
        holder.v.tvName.text = ch.name ?: "—"
        // Text size in scaled pixels
        holder.v.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp.toFloat())

        // Tile placeholder colour from palette
        val tint = ContextCompat.getColor(ctx, Palette.at(position))
        // The tint sits behind the logo, so the tile is coloured by position while the image loads
        // or when it is missing.
        holder.v.ivLogo.backgroundTintList = ColorStateList.valueOf(tint)

        // Logo
        holder.v.ivLogo.load(ch.stream_icon) {
            // ic_tv is used both while the logo loads and when loading fails.
            placeholder(R.drawable.ic_tv)
            error(R.drawable.ic_tv)
        }

        // Catch-up
        holder.v.ivCatchup.visibility =
            if (ch.tv_archive == 1) View.VISIBLE else View.GONE

        // EPG - show NOW with progress bar
        val now = row.now
        if (now != null && now.title.isNotEmpty()) {
            holder.v.tvEpg.text = ctx.getString(R.string.now_prefix, now.title)
            holder.v.tvEpg.visibility = View.VISIBLE
            // A negative progress() result hides the bar. Otherwise the fraction is multiplied by
            // 100 and truncated, so 0.375 gives 37.
            val p = now.progress()
            if (p >= 0f) {
                holder.v.pbEpg.progress = (p * 100).toInt()
                holder.v.pbEpg.visibility = View.VISIBLE
            } else holder.v.pbEpg.visibility = View.GONE
        } else {
            // A missing current programme, or one with an empty title, hides both the EPG text and
            // the bar.
            holder.v.tvEpg.visibility = View.GONE
            holder.v.pbEpg.visibility = View.GONE
        }

        // NEXT programme line — shown when we have it
        val next = row.next
        if (next != null && next.title.isNotEmpty()) {
            holder.v.tvEpgNext.text = ctx.getString(R.string.next_prefix, next.title)
            holder.v.tvEpgNext.visibility = View.VISIBLE
        } else holder.v.tvEpgNext.visibility = View.GONE

        holder.v.root.setOnClickListener { onClick(ch) }
        // Returning true marks the long press as handled.
        holder.v.root.setOnLongClickListener { onLongClick(ch); true }
        // Report the focused channel
        holder.v.root.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) onFocus(ch)
        }

        // Every bind of a row that is not yet loaded calls onNeedEpg again, so rebinding before
        // the data arrives repeats the request for the same id. A null stream_id sends no request.
        if (!row.epgLoaded) {
            ch.stream_id?.let { onNeedEpg(it) }
        }
    }
}
