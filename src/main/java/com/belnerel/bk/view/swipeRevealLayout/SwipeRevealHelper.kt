package com.belnerel.bk.view.swipeRevealLayout

/**
 * Keeps which rows of a list are swiped open, by item id, so a recycled [SwipeRevealLayout]
 * shows the state of the item it is bound to.
 */
class SwipeRevealHelper {

    private val openIds = HashSet<String>()
    private val layouts = HashMap<String, SwipeRevealLayout>()

    /** Shows the item's state on the row and records the row's swipes for it. */
    fun bind(layout: SwipeRevealLayout, id: String) {
        layouts.values.remove(layout)
        layouts[id] = layout
        layout.onStateChange = { open -> if (open) openIds.add(id) else openIds.remove(id) }
        layout.setOpened(id in openIds, false)
    }

    fun open(id: String) {
        openIds.add(id)
        layouts[id]?.setOpened(true, true)
    }

    fun close(id: String) {
        openIds.remove(id)
        layouts[id]?.setOpened(false, true)
    }

    fun isOpened(id: String): Boolean = id in openIds

    /** Puts the row bound to the item back in the item's state, without animation. */
    fun restoreState(id: String) {
        layouts[id]?.setOpened(id in openIds, false)
    }
}
