package app.event

/**
 * Pairs a group id string with an integer state code, both required.
 */
class GroupEvent(val groupId: String, val state: Int)
