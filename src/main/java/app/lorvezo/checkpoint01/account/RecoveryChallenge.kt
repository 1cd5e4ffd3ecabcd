/*
 * Holds a recovery verifier and challenge, and toString hides both values.
 */
package app.lorvezo.checkpoint01.account

class RecoveryChallenge(
    val verifier: String,
    val challenge: String,
) {
    override fun toString(): String = "RecoveryChallenge(redacted)"
}
