package listener

/**
 * Told by FilterFragment that the filter changed, so the page reloads its data.
 */
interface RefreshCallback {
    fun onRefresh()
}
