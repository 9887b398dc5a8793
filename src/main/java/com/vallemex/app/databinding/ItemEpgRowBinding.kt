/*
 * Holds one catch-up grid row: a logo and name column, plus a horizontal scroller around the row
 * body where the programme blocks go.
 */
package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.vallemex.app.R
import com.vallemex.app.ui.ObservableHScroll

/** View binding for layout/item_epg_row.xml, written by hand as there is no Android Gradle plugin here. */
class ItemEpgRowBinding private constructor(val root: View) {
    val chLogo: ImageView = root.findViewById(R.id.chLogo)
    val channelName: TextView = root.findViewById(R.id.channelName)
    /**
     * Every row has its own scroller, which GuideTest expects to match the ruler's scrollX after
     * rebinding.
     */
    val rowScroll: ObservableHScroll = root.findViewById(R.id.rowScroll)
    /**
     * GuideTest reads the programme blocks as TextView children of this FrameLayout.
     */
    val rowBody: FrameLayout = root.findViewById(R.id.rowBody)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemEpgRowBinding(inflater.inflate(R.layout.item_epg_row, parent, attachToParent))
    }
}
