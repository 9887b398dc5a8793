/*
 * Holds the player screen's views, found by id once when inflate builds the binding through the
 * private constructor. The fields fall into four groups: the PlayerView, a top bar with group
 * name, badges and clock, a bottom overlay with the channel and programme details and four
 * buttons, and a strip row holding a RecyclerView of channels. Every field is typed non-null, so
 * the layout must contain all of these ids or construction throws.
 */
package com.vallemex.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.vallemex.app.R

/** View binding for layout/activity_player.xml, written by hand as there is no Android Gradle plugin here. */
class ActivityPlayerBinding private constructor(val root: View) {
    val playerView: PlayerView = root.findViewById(R.id.playerView)
    val topBar: LinearLayout = root.findViewById(R.id.topBar)
    val tvGroup: TextView = root.findViewById(R.id.tvGroup)
    /**
     * The three badges sit in the top bar beside the group name and clock.
     */
    val badgeRes: TextView = root.findViewById(R.id.badgeRes)
    val badgeFps: TextView = root.findViewById(R.id.badgeFps)
    val badgeAud: TextView = root.findViewById(R.id.badgeAud)
    val tvClock: TextView = root.findViewById(R.id.tvClock)
    val bottomOverlay: LinearLayout = root.findViewById(R.id.bottomOverlay)
    val ivLogo: ImageView = root.findViewById(R.id.ivLogo)
    val tvChan: TextView = root.findViewById(R.id.tvChan)
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    val tvTime: TextView = root.findViewById(R.id.tvTime)
    val tvRemain: TextView = root.findViewById(R.id.tvRemain)
    /**
     * pbProg, tvTime and tvRemain sit together in the bottom overlay.
     */
    val pbProg: ProgressBar = root.findViewById(R.id.pbProg)
    val tvDesc: TextView = root.findViewById(R.id.tvDesc)
    val tvNext: TextView = root.findViewById(R.id.tvNext)
    /**
     * The four buttons are bound here only; their click handling is set by the code that uses this
     * binding.
     */
    val btnLive: Button = root.findViewById(R.id.btnLive)
    val btnGuide: Button = root.findViewById(R.id.btnGuide)
    val btnHistory: Button = root.findViewById(R.id.btnHistory)
    val btnSettings: Button = root.findViewById(R.id.btnSettings)
    val stripRow: LinearLayout = root.findViewById(R.id.stripRow)
    /**
     * The strip's items are bound through ItemStripBinding.
     */
    val strip: RecyclerView = root.findViewById(R.id.strip)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityPlayerBinding(inflater.inflate(R.layout.activity_player, null, false))
    }
}
