package app.event

/**
 * Data class holding an integer sync state; equal states give equal events.
 */
data class SyncDataEvent(val syncState: Int)
