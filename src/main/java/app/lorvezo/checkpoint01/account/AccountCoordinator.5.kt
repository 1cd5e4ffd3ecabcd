package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCoordinator(
    private val gateway: AccountGateway?,
    private val secureStore: SecureSessionStore?,
    private val onboardingGateway: ClubOnboardingGateway? = null,
    private val clubSelectionStore: ClubSelectionStore? = null,
) {
    private var activeActorId: String? = null
    private var epoch = 0L
    private val guard = Mutex()
    private val mutable = MutableStateFlow(AccountViewState())
    private var material: SessionMaterial? = null
    private var persistent = false

    suspend fun revalidate() {
        val current = guard.withLock { material } ?: return
        val token = begin() ?: return
        try {
            // A rejected session gets one retry with refreshed credentials.
            val activeMaterial =
                try {
                    verify(current) to current
                } catch (failure: AccountFailure) {
                    // Only credential and expiry failures earn the single refresh. Any other
                    // failure goes straight to the outer handlers.
                    if (failure.code in setOf(AccountError.INVALID_CREDENTIALS, AccountError.SESSION_EXPIRED)) {
                        val refreshed = gateway!!.refresh(current)
                        verify(refreshed) to refreshed
                    } else {
                        throw failure
                    }
                }
            val (verification, active) = activeMaterial
            val (review, decision) = verification
            // Actor, route and club are read only if no newer session change has bumped the epoch
            // since begin(). Otherwise the result is dropped silently.
            val context = guard.withLock {
                if (epoch == token) {
                    val value = mutable.value
                    Triple(activeActorId, value.route, value.selectedClub?.id)
                } else {
                    null
                }
            } ?: return
            // The verified actor must be the one this coordinator holds, or the session is
            // rejected.
            if (context.first != decision.actorId) {
                throw AccountFailure(AccountError.IDENTITY_DENIED)
            }
            val requestedClubId = context.third
            val entry = if (
                review?.status != LegalGateStatus.TERMS_UPDATE_REQUIRED &&
                context.second in setOf(AccountRoute.HOME, AccountRoute.CLUB_ENTRY) &&
                requestedClubId != null
            ) {
                val onboarding = onboardingGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
                onboarding.entry(active, requestedClubId)
            } else {
                null
            }
            // A home is fetched only for the PRESIDENT and SOCIO roles.
            val home = if (entry?.homeRole in setOf("PRESIDENT", "SOCIO")) {
                val onboarding = onboardingGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
                val clubId = requestedClubId ?: throw AccountFailure(AccountError.IDENTITY_DENIED)
                onboarding.home(active, clubId)
            } else {
                null
            }
            // The home must agree with the entry on both role and club, or it is treated as
            // unavailable.
            if (home != null && (home.role != entry?.homeRole || home.clubId != requestedClubId)) {
                throw AccountFailure(AccountError.UNAVAILABLE)
            }
            guard.withLock {
                // Re-checked after the network calls: if the epoch moved while they ran, the
                // result is stale and is dropped without touching state.
                if (epoch != token) return
                // Only material that was replaced by a refresh and belongs to a persistent session
                // is written back. If that write fails, the whole session is dropped and the epoch
                // is bumped, so any other in-flight revalidation discards its result.
                if (active !== current && persistent) {
                    try {
                        secureStore?.write(active)
                    } catch (_: Exception) {
                        epoch += 1
                        material = null
                        activeActorId = null
                        persistent = false
                        clearClubSnapshotCache()
                        mutable.value = AccountViewState(error = AccountError.SECURE_STORAGE_UNAVAILABLE)
                        return
                    }
                }
                material = active
                val currentView = mutable.value
                when {
                    review?.status == LegalGateStatus.TERMS_UPDATE_REQUIRED -> {
                        clearClubSnapshotCache()
                        mutable.value =
                            AccountViewState(
                                AccountRoute.LEGAL_REVIEW,
                                false,
                                legalGate = review,
                            )
                    }
                    entry != null -> {
                        if (home == null) {
                            clearClubSnapshotCache()
                            // Forget a stored club selection that no longer leads to a home.
                            runCatching {
                                activeActorId?.let { actorId ->
                                    if (clubSelectionStore?.read(actorId) == context.third) {
                                        clubSelectionStore?.clear(actorId)
                                    }
                                }
                            }
                        }
                        mutable.value =
                            currentView.copy(
                                if (home != null) AccountRoute.HOME else AccountRoute.CLUB_ENTRY,
                                false,
                                null,
                                selectedClub = entry.club,
                                clubOnboarding = entry,
                                clubHome = home,
                                routeBeforeClubBoundary = null,
                            )
                    }
                    else ->
                        mutable.value =
                            currentView.copy(
                                currentView.route,
                                false,
                                null,
                            )
                }
            }
        } catch (e: CancellationException) {
            // Recorded under NonCancellable so the state update still runs in a cancelled
            // coroutine, then rethrown so cancellation keeps propagating.
            withContext(NonCancellable) {
                failed(token, AccountError.UNAVAILABLE)
            }
            throw e
        } catch (failure: AccountFailure) {
            // Transient codes go to failed() with any retry delay. Every other code goes through
            // invalidateIfCurrent().
            if (failure.code in setOf(AccountError.UNAVAILABLE, AccountError.RATE_LIMITED)) {
                failed(token, failure.code, failure.retryAfterSeconds)
            } else {
                invalidateIfCurrent(token, failure.code)
            }
        } catch (_: Exception) {
            // Any other exception is reported as UNAVAILABLE.
            failed(token, AccountError.UNAVAILABLE)
        }
    }

    companion object
}
