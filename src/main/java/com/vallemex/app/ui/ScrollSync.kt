package com.vallemex.app.ui

/**
 * Синхронизация горизонтальной прокрутки между группой ObservableHScroll.
 *
 * Когда одна View меняет scrollX — все остальные зарегистрированные View
 * подтягивают такое же значение. Флаг [syncing] защищает от повторного входа,
 * пока идёт раздача значения остальным View.
 */
class ScrollSync {

    private val views = mutableListOf<ObservableHScroll>()
    private var syncing = false
    var scrollX: Int = 0

    fun register(v: ObservableHScroll) {
        // A second registration adds no duplicate entry but replaces the callback.
        if (v !in views) views += v
        v.onScroll = { x -> onScrolled(v, x) }
        // Подхватить текущую позицию при регистрации
        if (v.scrollX != scrollX) {
            v.scrollX = scrollX
        }
    }

    fun unregister(v: ObservableHScroll) {
        // Without this, a removed view would still move the group.
        v.onScroll = null
        views -= v
    }

    private fun onScrolled(src: ObservableHScroll, x: Int) {
        // Setting scrollX on other views fires their onScroll and re-enters here; this flag drops
        // those nested calls.
        if (syncing) return
        syncing = true
        scrollX = x
        for (v in views) {
            if (v === src) continue
            if (v.scrollX != x) v.scrollX = x
        }
        syncing = false
    }
}
