/*
 * Cancels any pending password recovery, consumes the recovery return signal, then has the
 * coordinator return to login, in that order.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.RegistrationEntry

internal suspend fun cancelRecoveryAndLogin(
    entry: RegistrationEntry?,
    signal: RecoveryReturnSignal,
    coordinator: AccountCoordinator,
) {
    // A null entry or recovery skips cancellation only; consuming the signal and returning to
    // login still run.
    entry?.recovery?.cancelRecovery()
    signal.consume()
    coordinator.returnToLogin()
}
