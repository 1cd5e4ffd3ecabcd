/*
 * Carries a decoded bootstrap reply; toString shows only the status, not the actor or error
 * fields.
 */
package app.lorvezo.checkpoint01.account

class BootstrapWireResponse(
    val status: Int,
    val actorId: String? = null,
    val nextStep: String? = null,
    val errorCode: String? = null,
) {
    override fun toString(): String = "BootstrapWireResponse(status=$status)"
}
