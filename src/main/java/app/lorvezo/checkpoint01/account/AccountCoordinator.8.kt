package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCoordinator(
    gateway: AccountGateway?,
    legalGateway: AccountLegalGateway? = null,
) {
    private val gateway = gateway
    private val legalGateway = legalGateway
    private val mutable: MutableStateFlow<AccountViewState>
    private val guard = Mutex()
    private var epoch = 0L
    private var material: SessionMaterial? = null
    private var persistent = false
    private var pendingLegal: Pair<String, String>? = null

    private suspend fun recordLegal(terms: Boolean) {
        val cached = guard.withLock { material }
        if (cached == null) return
        val gateway = legalGateway ?: return
        val text = guard.withLock { mutable.value.legalReview }.let { review ->
            if (terms) review?.terms else review?.privacy
        } ?: return
        // The prefix keeps a terms text and a notice text with the same id from sharing a command
        // id.
        val versionID = "${if (terms) "TERMS" else "NOTICE"}:${text.id}"
        // One command id per legal text version; a different version still pending leaves the outcome uncertain.
        val commandID = guard.withLock {
            val stored = pendingLegal
            if (stored != null && stored.first != versionID) {
                mutable.value = mutable.value.copy(error = AccountError.LEGAL_UNCERTAIN)
                return
            }
            // A retry of the same version reuses the stored command id, so a repeated call carries
            // the id already sent.
            if (stored == null) pendingLegal = versionID to newLegalCommandId()
            pendingLegal!!.second
        }
        val generation = begin() ?: return
        try {
            if (terms) gateway.accept(cached, commandID, text)
            else gateway.present(cached, commandID, text)
            guard.withLock {
                // The pending id is cleared only if no newer operation has started since this one
                // began.
                if (epoch == generation) pendingLegal = null
            }
            admit(generation, cached, persistent)
        } catch (cause: CancellationException) {
            // The send may have reached the gateway, so the outcome is recorded as uncertain even
            // during cancellation, and the cancellation is then rethrown.
            withContext(NonCancellable) { failed(generation, AccountError.LEGAL_UNCERTAIN) }
            throw cause
        } catch (cause: AccountFailure) {
            // Rejected credentials or an expired session invalidate the session rather than leave
            // the legal outcome uncertain.
            if (cause.code == AccountError.INVALID_CREDENTIALS || cause.code == AccountError.SESSION_EXPIRED) {
                invalidateIfCurrent(generation, cause.code)
            } else {
                failed(generation, AccountError.LEGAL_UNCERTAIN)
            }
        } catch (_: Exception) {
            failed(generation, AccountError.LEGAL_UNCERTAIN)
        }
    }

    suspend fun recover(email: String) {
        if (email.isBlank()) {
            guard.withLock {
                mutable.value = mutable.value.copy(error = AccountError.INVALID_INPUT)
            }
            return
        }
        val generation = begin() ?: return
        try {
            gateway!!.recover(email)
            guard.withLock {
                // A result from a superseded operation is dropped.
                if (epoch == generation) {
                    mutable.value = mutable.value.copy(busy = false, recoveryRequested = true)
                }
            }
        } catch (cause: CancellationException) {
            cancelled(generation)
            throw cause
        } catch (_: Exception) {
            failed(generation, AccountError.RECOVERY_UNAVAILABLE)
        }
    }
}
