package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vallemex.app.R

/** View binding for layout/item_category.xml, written by hand as there is no Android Gradle plugin here. */
class ItemCategoryBinding private constructor(val root: View) {
    val vAccent: View = root.findViewById(R.id.vAccent)
    val tvName: TextView = root.findViewById(R.id.tvName)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemCategoryBinding(inflater.inflate(R.layout.item_category, parent, attachToParent))
    }
}
