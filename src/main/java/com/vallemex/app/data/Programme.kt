package com.vallemex.app.data

data class Programme(
    val title: String,
    val description: String,
    val startMs: Long,
    val stopMs: Long,
) {
    /** Fraction completed, clamped to 0..1. -1 if the time range is empty. */
    fun progress(now: Long = System.currentTimeMillis()): Float {
        // This covers a zero-length range, which would divide by zero, and a reversed one. For
        // start 1000, stop 3000 and now 2500, the result is 0.75.
        if (stopMs <= startMs) return -1f
        val f = (now - startMs).toFloat() / (stopMs - startMs)
        return f.coerceIn(0f, 1f)
    }
}
