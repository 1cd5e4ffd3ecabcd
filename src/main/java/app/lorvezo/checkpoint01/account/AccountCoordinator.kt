package app.lorvezo.checkpoint01.account

import kotlin.Pair
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Guards the account session state behind a mutex. Every session change bumps [epoch],
// so work started under an older generation can tell that it is stale.
class AccountCoordinator(
    private val gateway: AccountGateway?,
    private val secureStore: SecureSessionStore? = null,
    private val persistenceAdmitted: Boolean = false,
    private val legalGateway: AccountLegalGateway? = null,
    private val discoveryGateway: ClubDiscoveryGateway? = null,
    private val onboardingGateway: ClubOnboardingGateway? = null,
    private val clubSelectionStore: ClubSelectionStore? = null,
    private val presidentEventsGateway: PresidentEventsGateway? = null,
    private val footballGateway: FootballGateway? = null,
    private val clubSnapshotGateway: ClubSnapshotGateway? = null,
) {
    companion object {
        const val SIGNUP_RETURN = "app.lorvezo.mobile://auth/signup-confirmed"
    }

    private val mutable = MutableStateFlow(AccountViewState())
    private val guard = Mutex()
    private var epoch: Long = 0
    private var material: SessionMaterial? = null
    private var persistent: Boolean = false
    private var pendingLegal: Pair<String, String>? = null
    private var uncertainCommandId: String? = null
    private var activeActorId: String? = null
    private var clubChangePending: Boolean = false
    private var clubCache: ClubSnapshot? = null
    private var clubCacheActorId: String? = null
    private var clubCacheSession: SessionMaterial? = null
    private var registrationUncertain: Boolean = false

    val state: StateFlow<AccountViewState> = mutable.asStateFlow()
    val presidentEventEditingAvailable: Boolean get() = presidentEventsGateway != null
    val footballSnapshotAvailable: Boolean get() = footballGateway != null
    val clubSnapshotAvailable: Boolean get() = clubSnapshotGateway != null

    private fun clearClubSnapshotCache() {
        clubCache = null; clubCacheActorId = null; clubCacheSession = null
    }

    suspend fun showRegistration() {
        guard.withLock {
            epoch += 1
            material = null; persistent = false; pendingLegal = null; activeActorId = null; clubChangePending = false
            clearClubSnapshotCache()
            // With no secure store configured, the safe call yields null without throwing, which
            // counts as cleared.
            val cleared = runCatching { secureStore?.clear() }.isSuccess
            mutable.value = AccountViewState(
                route = AccountRoute.REGISTRATION,
                error = if (cleared) null else AccountError.SECURE_STORAGE_UNAVAILABLE,
            )
        }
    }

    suspend fun returnToLogin() {
        resetLocal(remoteUncertain = false)
    }

    suspend fun signupReturned() {
        resetLocal(remoteUncertain = false)
    }

    // Drops the local session and returns the material that was active before.
    private suspend fun resetLocal(remoteUncertain: Boolean) = guard.withLock {
        // Bumping the epoch here makes every in-flight generation stale, so its late results are
        // ignored.
        epoch += 1
        val previous = material
        material = null; persistent = false; pendingLegal = null; activeActorId = null; clubChangePending = false
        clearClubSnapshotCache()
        val cleared = runCatching { secureStore?.clear() }.isSuccess
        mutable.value = AccountViewState(
            registrationUncertain = remoteUncertain,
            error = if (cleared) null else AccountError.SECURE_STORAGE_UNAVAILABLE,
        )
        previous
    }

    // Returns the new generation, or null when already busy or no gateway is configured.
    private suspend fun begin(): Long? = guard.withLock {
        // A second operation is refused while one is running; the epoch is not bumped, so the
        // running one stays current.
        if (mutable.value.busy) return@withLock null
        if (gateway == null) {
            mutable.value = mutable.value.copy(busy = false, error = AccountError.NOT_CONFIGURED)
            return@withLock null
        }
        // The value returned is the generation that failed and invalidateIfCurrent later compare
        // against [epoch].
        epoch += 1; mutable.value = mutable.value.copy(busy = true, error = null, signupReturned = false); epoch
    }

    private suspend fun failed(generation: Long, error: AccountError, retryAfterSeconds: Long? = null) =
        guard.withLock {
            // A result from an older generation is dropped, so a stale failure never overwrites
            // the current state.
            if (epoch == generation) mutable.value =
                mutable.value.copy(busy = false, error = error, retryAfterSeconds = retryAfterSeconds)
        }

    private suspend fun invalidateIfCurrent(generation: Long, error: AccountError) = guard.withLock {
        if (epoch != generation) return@withLock
        epoch += 1
        material = null; persistent = false; pendingLegal = null; activeActorId = null; clubChangePending = false
        clearClubSnapshotCache()
        val cleared = runCatching { secureStore?.clear() }.isSuccess
        mutable.value = AccountViewState(
            error = if (cleared) error else AccountError.SECURE_STORAGE_UNAVAILABLE,
        )
    }

    /**
     * Runs under NonCancellable so the session is still dropped and the state still reset when the
     * caller's coroutine was cancelled mid-operation.
     */
    private suspend fun cancelled(generation: Long) = withContext(NonCancellable) {
        guard.withLock {
            // Leaves the whole block when a newer generation has started, so a late cancellation
            // cannot wipe a newer session.
            if (epoch != generation) return@withContext
            epoch += 1
            // Unlike invalidateIfCurrent, this leaves the secure store, persistent, pendingLegal
            // and the club cache as they are.
            material = null; activeActorId = null; clubChangePending = false
            mutable.value = AccountViewState(
                error = AccountError.UNAVAILABLE,
            )
        }
    }
}
