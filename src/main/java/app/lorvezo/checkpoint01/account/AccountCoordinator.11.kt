package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the class AccountCoordinator. It covers the club role request
// and the football synchronization, and uses these members declared in other parts:
//   private suspend fun begin(): Long?
//   suspend fun failed(startEpoch: Long, error: AccountError, extra: Long? = null)
//   private suspend fun selectedAuthorizedClub(): Pair<SessionMaterial, DiscoveryClub>?
//   private suspend fun updateClubView(epochAtStart: Long, session: SessionMaterial, clubId: String, actorId: String?)
class AccountCoordinator(
    private val onboardingGateway: ClubOnboardingGateway?,
    private val footballGateway: FootballGateway?,
) {
    private val guard = Mutex()
    private val mutable = MutableStateFlow(AccountViewState())
    private var material: SessionMaterial? = null
    private var activeActorId: String? = null
    private var epoch: Long = 0L

    suspend fun requestClubRole(president: Boolean) {
        val (selectedMaterial, selectedClub) = selectedAuthorizedClub() ?: return
        // Returns before begin() runs when the route is not CLUB_ENTRY.
        if (mutable.value.route != AccountRoute.CLUB_ENTRY) return
        val startEpoch = begin() ?: return
        try {
            // The lambda throws before any message is built, so a missing gateway reports
            // UNAVAILABLE.
            val gateway = requireNotNull(onboardingGateway) { throw AccountFailure(AccountError.UNAVAILABLE) }
            if (president) gateway.requestPresident(selectedMaterial, selectedClub.id) else gateway.requestSocio(selectedMaterial, selectedClub.id)
            val clubId = selectedClub.id
            // The actor is read under the lock, the club view is refreshed outside of it.
            val actorId = guard.withLock { activeActorId }
            updateClubView(startEpoch, selectedMaterial, clubId, actorId)
            guard.withLock {
                // A changed epoch means a later operation has started, so this request's message
                // is dropped.
                if (epoch == startEpoch && mutable.value.route == AccountRoute.CLUB_ENTRY) {
                    mutable.value = mutable.value.copy(message = if (president) "Richiesta Presidente inviata all’Owner." else "Richiesta Socio inviata. Attendi l’approvazione del Presidente.")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation still records the failure: NonCancellable lets the suspending failed()
            // call finish, and rethrowing keeps the cancellation propagating.
            withContext(NonCancellable) { failed(startEpoch, AccountError.UNAVAILABLE) }
            throw e
        } catch (e: AccountFailure) { failed(startEpoch, e.code) } catch (_: Exception) { failed(startEpoch, AccountError.UNAVAILABLE) }
    }

    suspend fun synchronizeFootball(): FootballSnapshot {
        val request = guard.withLock {
            val current = mutable.value
            val currentMaterial = material
            val actor = activeActorId
            val club = current.selectedClub
            if (footballGateway == null || current.route != AccountRoute.HOME || current.home?.role !in setOf("PRESIDENT", "SOCIO") ||
                actor == null || club == null || currentMaterial == null || current.home?.clubId != club.id) throw AccountFailure(AccountError.IDENTITY_DENIED)
            // The epoch is captured with the request so the later check can spot changes made
            // during synchronize.
            epoch to Triple(currentMaterial, club.id, actor)
        }
        // footballGateway is a val already checked for null under the lock.
        val snapshot = footballGateway!!.synchronize(request.second.first, request.second.second, request.second.third)
        guard.withLock {
            val current = mutable.value
            // The gateway call ran outside the lock, so a changed epoch, route, club or actor
            // discards the snapshot as IDENTITY_DENIED.
            if (epoch != request.first || current.route != AccountRoute.HOME || current.selectedClub?.id != request.second.second || activeActorId != request.second.third) throw AccountFailure(AccountError.IDENTITY_DENIED)
        }
        return snapshot
    }
}
