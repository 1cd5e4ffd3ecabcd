package app.lorvezo.checkpoint01

import androidx.compose.runtime.MutableState

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.AccountError
import app.lorvezo.checkpoint01.account.AccountFailure
import app.lorvezo.checkpoint01.account.RegistrationEntry

/**
 * Both outcomes consume the signal and return to login; only the message differs.
 */
internal suspend fun recoverPasswordAndReturnToLogin(
    entry: RegistrationEntry?,
    password: String,
    signal: RecoveryReturnSignal,
    coordinator: AccountCoordinator,
    accountMessage: MutableState<String?>,
) {
    try {
        // A missing entry or recovery takes the failure path.
        val recovery = entry?.recovery ?: throw AccountFailure(AccountError.UNAVAILABLE)
        recovery.changeRecoveredPassword(password)
        signal.consume()
        coordinator.returnToLogin()
        accountMessage.value = "Password aggiornata. Accedi esplicitamente."
    } catch (e: Exception) {
        // Cancelling the recovery is best effort; the user is sent back to login either way.
        runCatching { entry?.recovery?.cancelRecovery() }
        signal.consume()
        coordinator.returnToLogin()
        accountMessage.value = "Recupero non confermato. Richiedi un nuovo collegamento."
    }
}
