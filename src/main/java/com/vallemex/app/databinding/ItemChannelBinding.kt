/*
 * Holds one channel row's views for a RecyclerView item. inflate passes parent and attachToParent
 * through to the inflater, so adapters pass false and let the RecyclerView attach the row.
 */
package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.vallemex.app.R

/** View binding for layout/item_channel.xml, written by hand as there is no Android Gradle plugin here. */
class ItemChannelBinding private constructor(val root: View) {
    val ivLogo: ImageView = root.findViewById(R.id.ivLogo)
    val tvName: TextView = root.findViewById(R.id.tvName)
    val tvEpg: TextView = root.findViewById(R.id.tvEpg)
    /**
     * ChannelsTest reads this bar's progress as the share of the current programme already played,
     * about 50 for its fixture.
     */
    val pbEpg: ProgressBar = root.findViewById(R.id.pbEpg)
    val tvEpgNext: TextView = root.findViewById(R.id.tvEpgNext)
    /**
     * ChannelsTest expects this mark on News One and World News but not News Two, the same split
     * GuideTest makes between archive and non-archive channels.
     */
    val ivCatchup: ImageView = root.findViewById(R.id.ivCatchup)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemChannelBinding(inflater.inflate(R.layout.item_channel, parent, attachToParent))
    }
}
