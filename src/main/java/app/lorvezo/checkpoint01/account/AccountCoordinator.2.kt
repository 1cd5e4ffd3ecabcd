package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.text.isBlank

class AccountCoordinator(
    private val gateway: AccountGateway?,
) {
    private val guard = Mutex()
    private val mutable = MutableStateFlow(AccountViewState())
    private var epoch = 0L
    private var material: SessionMaterial? = null
    private var activeActorId: String? = null
    private var persistent = false
    private var registrationUncertain = false
    private var uncertainCommandId: String? = null

    // Takes the guard, checks for an uncertain earlier attempt, validates legal consent,
    // sends the registration and reports its outcome.
    suspend fun register(command: RegistrationCommand, reconcile: Boolean) {
        guard.withLock {
            if (registrationUncertain) {
                // Only a reconcile call with the same commandId clears the flag; any other call
                // reports REGISTRATION_UNCERTAIN and stops at the check below.
                if (reconcile && uncertainCommandId == command.commandId) {
                    registrationUncertain = false
                } else {
                    mutable.value = mutable.value.copy(
                        error = AccountError.REGISTRATION_UNCERTAIN,
                    )
                }
            }
            if (material != null) return
            if (registrationUncertain) return
        }
        // Both documents must be accepted and presented, with non-blank, distinct version ids.
        if (
            !command.legal.termsAccepted ||
            !command.legal.privacyNoticePresented ||
            command.legal.termsVersionId.isBlank() ||
            command.legal.privacyNoticeVersionId.isBlank() ||
            command.legal.termsVersionId == command.legal.privacyNoticeVersionId
        ) {
            guard.withLock { mutable.value = mutable.value.copy(error = AccountError.LEGAL_REQUIRED) }
            return
        }
        val generation = begin() ?: return

        try {
            gateway!!.register(command, "app.lorvezo.mobile://auth/signup-confirmed")
            guard.withLock {
                // A result from an attempt whose generation no longer matches epoch changes
                // nothing.
                if (epoch == generation) {
                    material = null
                    activeActorId = null
                    persistent = false
                    mutable.value = AccountViewState(route = AccountRoute.EMAIL_PENDING)
                }
            }
        } catch (cancel: CancellationException) {
            // The uncertainty flag must be recorded even though this coroutine is cancelled;
            // without NonCancellable, withLock could throw before it is set.
            withContext(NonCancellable) {
                guard.withLock {
                    registrationUncertain = true
                    uncertainCommandId = command.commandId
                }
            }
            cancelled(generation); throw cancel
        } catch (failure: AccountFailure) {
            if (failure.code == AccountError.REGISTRATION_UNCERTAIN) guard.withLock {
                registrationUncertain = true
                uncertainCommandId = command.commandId
            }
            failed(generation, failure.code, failure.retryAfterSeconds)
        } catch (_: Exception) {
            // Any other exception leaves unknown whether the registration was accepted, so a later
            // attempt must reconcile with this commandId.
            guard.withLock {
                registrationUncertain = true
                uncertainCommandId = command.commandId
            }
            failed(generation, AccountError.REGISTRATION_UNCERTAIN)
        }
    }
}
