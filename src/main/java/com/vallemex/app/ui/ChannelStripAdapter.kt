/*
 * Shows a fixed list of live streams as a strip of numbered tiles with logos. The tile whose
 * stream_id equals the current id is highlighted, and taps go to onSelect. The list is set at
 * construction and never replaced; only the highlight changes, through setCurrentId.
 */
package com.vallemex.app.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.vallemex.app.R
import com.vallemex.app.data.LiveStream
import com.vallemex.app.databinding.ItemStripBinding

class ChannelStripAdapter(
    private val items: List<LiveStream>,
    private val onSelect: (LiveStream) -> Unit
) : RecyclerView.Adapter<ChannelStripAdapter.VH>() {

    private var currentId: Long? = null
    /**
     * Rebinds every row, so both the old and the new current tiles update. A null id matches any
     * stream whose stream_id is also null.
     */
    fun setCurrentId(id: Long?) {
        currentId = id
        notifyDataSetChanged()
    }

    inner class VH(val v: ItemStripBinding) : RecyclerView.ViewHolder(v.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(ItemStripBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ch = items[position]
        val ctx = holder.v.root.context
        // Falls back to the 1-based position when the stream has no num, so position 4 shows 5.
        holder.v.tvNum.text = (ch.num ?: (position + 1)).toString()
        holder.v.tvName.text = ch.name ?: "—"
        holder.v.ivLogo.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(ctx, Palette.at(position)))
        holder.v.ivLogo.load(ch.stream_icon) {
            placeholder(R.drawable.ic_tv)
            error(R.drawable.ic_tv)
        }
        // Mark the current channel as selected
        holder.v.root.isSelected = (ch.stream_id == currentId)

        holder.v.root.setOnClickListener { onSelect(ch) }
    }
}
