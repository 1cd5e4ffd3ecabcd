package app.lorvezo.checkpoint01.account

class RegistrationWireReply(
    val status: Int,
    val json: String,
    val retryAfter: String? = null,
) {
    /**
     * Shows only the status, keeping the JSON body out of logs.
     */
    override fun toString(): String = "RegistrationWireReply(status=$status)"
}
