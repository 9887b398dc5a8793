package com.vallemex.app.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView

/** HorizontalScrollView that reports pixel scroll so the grid can sync all rows. */
class ObservableHScroll @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : HorizontalScrollView(context, attrs, defStyle) {

    var onScroll: ((Int) -> Unit)? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Also fires for programmatic scrollTo calls, not only for user drags.
        onScroll?.invoke(l)
    }
}
