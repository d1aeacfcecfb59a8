/*
 * Carries a single integer count as a plain, identity-compared event object.
 */
package app.event

class CountEvent(val count: Int)
