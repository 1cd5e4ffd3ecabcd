/*
 * Cancels a pending password recovery if present, consumes the return signal, and then asks the
 * coordinator to go back to login.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.RegistrationEntry

internal suspend fun cancelRecoveryAndReturnToLogin(
    entry: RegistrationEntry?,
    signal: RecoveryReturnSignal,
    coordinator: AccountCoordinator,
) {
    // When entry or its recovery is null, nothing is cancelled, but the next two steps still run.
    entry?.recovery?.cancelRecovery()
    signal.consume()
    coordinator.returnToLogin()
}
