package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.vallemex.app.R

/** View binding for layout/activity_main.xml, written by hand as there is no Android Gradle plugin here. */
class ActivityMainBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val recycler: RecyclerView = root.findViewById(R.id.recycler)
    val progress: ProgressBar = root.findViewById(R.id.progress)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
