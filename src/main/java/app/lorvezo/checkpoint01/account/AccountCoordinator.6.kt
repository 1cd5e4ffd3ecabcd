package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCoordinator(
    private val gateway: AccountGateway?,
    private val secureStore: SecureSessionStore?,
    private val persistenceAdmitted: Boolean,
    private val legalGateway: AccountLegalGateway?
) {
    private val guard = Mutex()
    private var epoch = 0L
    private var material: SessionMaterial? = null

    private suspend fun revalidate(material: SessionMaterial): Pair<LegalReview?, BootstrapDecision> {
        val review = legalGateway?.current(material)?.also { it.requireComplete() }
        val decision = gateway!!.bootstrap(material)
        if (!decision.verifiedEmail) throw AccountFailure(AccountError.EMAIL_UNVERIFIED)
        // A null actorId counts as an identity denial even when both flags pass.
        if (!decision.identityReady || !decision.discoveryAllowed || decision.actorId == null) {
            throw AccountFailure(AccountError.IDENTITY_DENIED)
        }
        return review to decision
    }

    suspend fun restore() {
        if (!persistenceAdmitted || secureStore == null) return
        // A null generation means restore does nothing.
        val generation = begin() ?: return
        try {
            val stored = secureStore.read() ?: run {
                failed(generation, AccountError.SESSION_EXPIRED)
                return
            }
            val fresh = gateway!!.refresh(stored)
            // Only persist the refreshed session if no newer generation has started meanwhile.
            guard.withLock { if (epoch == generation) secureStore.write(fresh) }
            admit(generation, fresh, databaseAdmissionAllowed = true)
        } catch (cancel: CancellationException) {
            cancelled(generation)
            throw cancel
        } catch (failure: AccountFailure) {
            // Only UNAVAILABLE and RATE_LIMITED go to failed. Every other account error goes
            // through invalidateIfCurrent for this generation.
            if (failure.code in setOf(AccountError.UNAVAILABLE, AccountError.RATE_LIMITED)) {
                failed(generation, failure.code)
            } else {
                invalidateIfCurrent(generation, failure.code)
            }
        } catch (_: Exception) {
            failed(generation, AccountError.UNAVAILABLE)
        }
    }
}
