package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCoordinator(
    private val gateway: AccountGateway?,
    private val secureStore: SecureSessionStore?,
    private val persistenceAdmitted: Boolean,
) {
    private val mutable: MutableStateFlow<AccountViewState> = MutableStateFlow(AccountViewState())

    private val guard = Mutex()

    private var material: SessionMaterial? = null

    // Signs in once: does nothing while a session is held, rejects blank input and
    // remembered sessions without secure storage, then admits or records the failure.
    suspend fun login(credentials: Credentials, remember: Boolean, legalConfirmed: Boolean) {
        guard.withLock { if (material != null) return }

        if (credentials.email.isBlank() || credentials.password.isBlank()) {
            guard.withLock {
                mutable.value = mutable.value.copy(
                    error = AccountError.INVALID_INPUT,
                )
            }

            return
        }

        // Remembering needs persistence admitted and a store present; either missing fails before
        // any gateway call.
        if (remember && (!persistenceAdmitted || secureStore == null)) {
            guard.withLock {
                mutable.value =
                    mutable.value.copy(
                        error = AccountError.SECURE_STORAGE_UNAVAILABLE,
                    )
            }

            return
        }

        val generation = begin() ?: return

        try {
            // The gateway call runs outside the mutex, so other state updates are not blocked
            // while it waits.
            val session = gateway!!.login(credentials)

            admit(generation, session, remember, legalConfirmed)
        } catch (cancellation: CancellationException) {
            cancelled(generation)
            // Rethrown so the caller's coroutine still ends as cancelled; this catch must stay
            // before the generic one, which would report it as unavailable.
            throw cancellation
        } catch (expected: AccountFailure) {
            failed(generation, expected.code)
        } catch (unexpected: Exception) {
            failed(generation, AccountError.UNAVAILABLE)
        }
    }
}
