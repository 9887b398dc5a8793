/*
 * Holds the catch-up grid screen's views, found by id once when inflate builds the binding.
 */
package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.vallemex.app.R
import com.vallemex.app.ui.ObservableHScroll

/** View binding for layout/activity_epg_grid.xml, written by hand as there is no Android Gradle plugin here. */
class ActivityEpgGridBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    /**
     * Horizontal scroller for the time ruler. GuideTest checks that every row's rowScroll has the
     * same scrollX as this view.
     */
    val rulerScroll: ObservableHScroll = root.findViewById(R.id.rulerScroll)
    val ruler: FrameLayout = root.findViewById(R.id.ruler)
    /**
     * Vertical list of channel rows, each bound through ItemEpgRowBinding.
     */
    val grid: RecyclerView = root.findViewById(R.id.grid)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val tvEmpty: TextView = root.findViewById(R.id.tvEmpty)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityEpgGridBinding(inflater.inflate(R.layout.activity_epg_grid, null, false))
    }
}
