/*
 * Holds the result flags of a session bootstrap and an optional actor id.
 */
package app.lorvezo.checkpoint01.account

class BootstrapDecision(
    val verifiedEmail: Boolean,
    val identityReady: Boolean,
    val discoveryAllowed: Boolean,
    val actorId: String? = null,
)
