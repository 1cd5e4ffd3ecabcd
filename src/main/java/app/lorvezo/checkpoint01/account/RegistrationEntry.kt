/*
 * Turns raw registration form fields into a RegistrationCommand tied to the client's current
 * registration attempt and chosen legal documents. The coordinator is injected or built from the
 * same client.
 */
package app.lorvezo.checkpoint01.account

/** Adapter from registration form fields to the account command. */
internal class RegistrationEntry(
    val client: RegistrationHttpClient,
    val documents: LegalHttpClient,
    coordinator: AccountCoordinator? = null,
    val recovery: ManagedAccountGateway? = null,
    val discoveryEnabled: Boolean = false,
) {
    /**
     * With no coordinator injected, this one wraps the same client that command reads attempts
     * from.
     */
    val account = coordinator ?: AccountCoordinator(client)

    @Throws(AccountFailure::class)
    fun command(
        first: String,
        last: String,
        email: String,
        password: String,
        year: Int,
        month: Int,
        day: Int,
        docs: LegalDocumentPair,
        termsAccepted: Boolean,
        privacyPresented: Boolean,
    ): RegistrationCommand {
        val attempt = client.currentAttempt()
        // The attempt key fills both identifier slots, and the legal presentation uses a fixed
        // it-IT locale and IT region, passing the acceptance flags through unchanged.
        return RegistrationCommand(
            attempt.key,
            attempt.key,
            first,
            last,
            email,
            password,
            year,
            month,
            day,
            LegalPresentation(
                docs.terms.id,
                docs.privacy.id,
                "it-IT",
                "IT",
                "",
                termsAccepted,
                privacyPresented,
            ),
        )
    }
}
