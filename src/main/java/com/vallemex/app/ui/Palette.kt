package com.vallemex.app.ui

import com.vallemex.app.R

/** Row accent colours: a colour resource for a list position, cycling through c1..c6. */
object Palette {
    private val colors = intArrayOf(R.color.c1, R.color.c2, R.color.c3, R.color.c4, R.color.c5, R.color.c6)

    fun at(position: Int): Int = colors[position % colors.size]
}
