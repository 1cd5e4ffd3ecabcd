package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCoordinator(
    private val gateway: AccountGateway? = null,
    private val discoveryGateway: ClubDiscoveryGateway? = null,
    private val onboardingGateway: ClubOnboardingGateway? = null,
    private val clubSelectionStore: ClubSelectionStore? = null,
    clock: UserClock = UserClock { System.currentTimeMillis() },
    private val maxIdleMs: Long = 15L * 60L * 1000L,
    private val autoLogin: suspend () -> SessionMaterial?,
) {
    private val guard = Mutex()
    private var epoch = 0L
    private var material: SessionMaterial? = null
    private var backendFailureStreak = 0
    private val mutable = MutableStateFlow(AccountViewState())
    private var clubCache: ClubSnapshot? = null
    private var clubChangePending = false

    companion object

    suspend fun logout() {
        val revokedMaterial = resetLocal(false) ?: return
        // The epoch is taken after the local reset, so any later change to it means the view no
        // longer belongs to this logout.
        val myEpoch = guard.withLock { epoch }
        try {
            gateway?.revoke(revokedMaterial)
            return
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // The remote revoke failed; flagged in the view state below.
        }
        // Reached only when revoke threw a non-cancellation error. The epoch check keeps the flag
        // off any state that replaced this logout meanwhile.
        guard.withLock { if (epoch == myEpoch) mutable.value = mutable.value.copy(homeActionBusy = true) }
    }

    // Searches clubs through the discovery gateway while the discovery route is shown.
    suspend fun searchClubs(query: String) {
        val currentMaterial = guard.withLock {
            if (mutable.value.route != AccountRoute.CLUB_DISCOVERY) null else material
        } ?: return
        val generation = begin() ?: return
        // Earlier candidates are cleared up front so results from a previous query never show
        // beside this search's busy state.
        guard.withLock {
            if (epoch == generation) {
                mutable.value = mutable.value.copy(
                    clubDiscoveryCandidates = emptyList(),
                )
            }
        }
        try {
            val gateway = discoveryGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
            val candidates = gateway.search(currentMaterial, query)
            guard.withLock {
                // A newer operation has advanced the epoch, so these results are stale and
                // dropped.
                if (epoch != generation) return
                mutable.value = mutable.value.copy(
                    busy = false,
                    clubDiscoveryCandidates = candidates,
                )
            }
        } catch (failure: CancellationException) {
            cancelled(generation)
            throw failure
        } catch (failure: AccountFailure) {
            // Credential or session errors invalidate the session if this search is still current.
            // Any other code only marks the search failed.
            if (failure.code in setOf(
                    AccountError.INVALID_CREDENTIALS,
                    AccountError.IDENTITY_DENIED,
                    AccountError.SESSION_EXPIRED,
                )
            ) {
                invalidateIfCurrent(generation, failure.code)
            } else {
                failed(generation, failure.code)
            }
        } catch (_: Exception) {
            failed(generation, AccountError.UNAVAILABLE)
        }
    }

    // Returns a pair only when a session, a selected club and the CLUB_ENTRY or HOME route are all
    // present.
    private suspend fun selectedAuthorizedClub(): Pair<SessionMaterial, DiscoveryClub>? = guard.withLock {
        val current = mutable.value
        val currentMaterial = material
        val club = current.selectedClub
        if (
            currentMaterial != null &&
            club != null &&
            current.route in setOf(AccountRoute.CLUB_ENTRY, AccountRoute.HOME)
        ) {
            currentMaterial to club
        } else {
            null
        }
    }

    private suspend fun updateClubView(epochAtStart: Long, session: SessionMaterial, clubId: String, actorId: String?) {
        val gateway = onboardingGateway ?: throw AccountFailure(AccountError.UNAVAILABLE)
        val entry = gateway.entry(session, clubId)
        // Home is fetched only when the entry reports a role other than "NONE".
        val home = if (entry.homeRole == "NONE") null else gateway.home(session, clubId)
        // A home whose role disagrees with the entry's role is treated as unavailable rather than
        // shown.
        if (home != null && home.role != entry.homeRole) {
            throw AccountFailure(AccountError.UNAVAILABLE)
        }
        guard.withLock {
            // The network calls ran outside the lock, so results are discarded if the epoch moved
            // meanwhile.
            if (epoch != epochAtStart) return
            if (home != null) {
                // On club switch, discard old club snapshot from cache.
                if (clubCache?.clubId != clubId) {
                    clearClubSnapshotCache()
                }
            } else {
                clearClubSnapshotCache()
            }
            // Persist the selected club only when both entry and home loaded; store errors are ignored.
            if (actorId != null) {
                runCatching {
                    if (home != null) {
                        // Entry and Home succeeded → persist this club selection for the actor.
                        clubSelectionStore?.write(actorId, entry.club.id)
                    } else {
                        // No home for this club → clear ONLY if the stored selection points to this club.
                        val existing = clubSelectionStore?.read(actorId)
                        if (existing == clubId) {
                            clubSelectionStore?.clear(actorId)
                        }
                    }
                }
            }
            if (home != null) {
                clubChangePending = false
            }
            mutable.value = mutable.value.copy(
                route = if (home != null) AccountRoute.HOME else AccountRoute.CLUB_ENTRY,
                busy = false,
                homeError = null,
                clubHomeRefreshCompleteAction = null,
                selectedClub = entry.club,
                clubEntryResponse = entry,
                clubHomeResponse = home,
            )
        }
    }
}
