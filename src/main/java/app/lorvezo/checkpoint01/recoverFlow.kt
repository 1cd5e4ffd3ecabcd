/*
 * Cancels any recovery already running on the registration entry, then asks the coordinator to
 * recover the given email.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.RegistrationEntry

internal suspend fun recoverFlow(
    registrationEntry: RegistrationEntry?,
    coordinator: AccountCoordinator,
    email: String
) {
    // Cancellation is skipped when the entry or its recovery is null.
    registrationEntry?.recovery?.cancelRecovery()
    coordinator.recover(email)
}
