/*
 * Holds the channels screen's views, each looked up once by id when the binding is built. The
 * constructor is private, so inflate is the only way to get one. It inflates with no parent, so
 * the caller sets root as the content view. Every field has a non-null type, so a layout lacking
 * one of these ids fails with an exception when the binding is constructed, not later.
 */
package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.vallemex.app.R

/** View binding for layout/activity_channels.xml, written by hand as there is no Android Gradle plugin here. */
class ActivityChannelsBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val previewContainer: LinearLayout = root.findViewById(R.id.previewContainer)
    val previewBox: FrameLayout = root.findViewById(R.id.previewBox)
    val previewPlayer: PlayerView = root.findViewById(R.id.previewPlayer)
    val tvFsName: TextView = root.findViewById(R.id.tvFsName)
    val previewInfo: LinearLayout = root.findViewById(R.id.previewInfo)
    val tvPreviewName: TextView = root.findViewById(R.id.tvPreviewName)
    val tvPreviewEpg: TextView = root.findViewById(R.id.tvPreviewEpg)
    val listContainer: FrameLayout = root.findViewById(R.id.listContainer)
    val recycler: RecyclerView = root.findViewById(R.id.recycler)
    val progress: ProgressBar = root.findViewById(R.id.progress)

    companion object {
        // With a null parent and attachToParent false, the root is returned unattached.
        fun inflate(inflater: LayoutInflater) = ActivityChannelsBinding(inflater.inflate(R.layout.activity_channels, null, false))
    }
}
