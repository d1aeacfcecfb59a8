/*
 * Carries a single Int, type; no values for it are defined here.
 */
package app.event

class RefreshEvent(val type: Int)
