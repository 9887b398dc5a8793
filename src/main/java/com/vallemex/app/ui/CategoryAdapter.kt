/*
 * Shows categories in a RecyclerView, each row with the category name, a palette-tinted accent
 * view and a click that hands the category to the onClick callback. DIFF compares submitted lists
 * so that only changed rows are rebound.
 */
package com.vallemex.app.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.vallemex.app.data.Category
import com.vallemex.app.databinding.ItemCategoryBinding
import androidx.core.content.ContextCompat
import android.content.res.ColorStateList

class CategoryAdapter(
    private val onClick: (Category) -> Unit
) : ListAdapter<Category, CategoryAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Category>() {
            // Rows are matched by category_id, and areContentsTheSame uses == on the two
            // categories to decide whether a matched row needs rebinding.
            override fun areItemsTheSame(a: Category, b: Category) = a.category_id == b.category_id
            override fun areContentsTheSame(a: Category, b: Category) = a == b
        }
    }

    inner class VH(val v: ItemCategoryBinding) : RecyclerView.ViewHolder(v.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(ItemCategoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val cat = getItem(position)
        holder.v.tvName.text = cat.category_name
        // The colour comes from the row's position through Palette.at, not from the category
        // itself.
        val tint = ContextCompat.getColor(holder.v.root.context, Palette.at(position))
        holder.v.vAccent.backgroundTintList = ColorStateList.valueOf(tint)
        holder.v.root.setOnClickListener { onClick(cat) }
    }
}
