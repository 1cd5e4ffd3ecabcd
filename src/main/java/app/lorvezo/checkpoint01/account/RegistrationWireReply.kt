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

/** Legal, discovery, onboarding, events and auth replies share this shape. */
typealias LegalWireReply = RegistrationWireReply
