package app.event

/**
 * Data class with one flag; two instances with equal flags compare equal.
 */
data class ModeChangeEvent(val isModeAd: Boolean)
