/*
 * A marker type with no fields; only its class carries meaning.
 */
package app.event

class LoginSuccessEvent
