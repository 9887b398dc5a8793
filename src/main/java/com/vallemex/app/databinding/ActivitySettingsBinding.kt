package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.vallemex.app.R

/** View binding for layout/activity_settings.xml, written by hand as there is no Android Gradle plugin here. */
class ActivitySettingsBinding private constructor(val root: View) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val container: LinearLayout = root.findViewById(R.id.container)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false))
    }
}
