/*
 * Wraps the email and password in Credentials and passes them, with the remember and
 * legal-confirmation flags, to the coordinator's login.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.Credentials

internal suspend fun loginFlow(
    coordinator: AccountCoordinator,
    email: String,
    password: String,
    remember: Boolean,
    legalConfirmed: Boolean
) {
    coordinator.login(
        Credentials(email, password),
        remember,
        legalConfirmed
    )
}
