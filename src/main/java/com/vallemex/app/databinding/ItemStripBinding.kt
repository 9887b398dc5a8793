package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vallemex.app.R

/** View binding for layout/item_strip.xml, written by hand as there is no Android Gradle plugin here. */
class ItemStripBinding private constructor(val root: View) {
    val ivLogo: ImageView = root.findViewById(R.id.ivLogo)
    val tvNum: TextView = root.findViewById(R.id.tvNum)
    val tvName: TextView = root.findViewById(R.id.tvName)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemStripBinding(inflater.inflate(R.layout.item_strip, parent, attachToParent))
    }
}
