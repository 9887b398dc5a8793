/*
 * Holds the single-channel guide screen's views, found by id once when the private constructor
 * runs from inflate.
 */
package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.vallemex.app.R

/** View binding for layout/activity_epg.xml, written by hand as there is no Android Gradle plugin here. */
class ActivityEpgBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val scroll: ScrollView = root.findViewById(R.id.scroll)
    /**
     * GuideTest finds the programme blocks and the now marker as direct children of this
     * FrameLayout.
     */
    val timeline: FrameLayout = root.findViewById(R.id.timeline)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    /**
     * GuideTest expects this to become visible when the channel has no programmes.
     */
    val tvEmpty: TextView = root.findViewById(R.id.tvEmpty)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityEpgBinding(inflater.inflate(R.layout.activity_epg, null, false))
    }
}
