package app.lorvezo.checkpoint01.account

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AccountCoordinator internal constructor(
    private val clubSnapshotGateway: ClubSnapshotGateway? = null,
    private val presidentEventsGateway: PresidentEventsGateway? = null
) {
    private var activeActorId: String? = null
    private var clubCache: ClubSnapshot? = null
    private var clubCacheActorId: String? = null
    private var clubCacheSession: SessionMaterial? = null
    private var clubChangePending = false
    private var epoch = 0L
    private var material: SessionMaterial? = null
    private val guard = Mutex()
    private val mutable = MutableStateFlow(AccountViewState())

    suspend fun synchronizeClubSnapshot(): ClubSnapshot {
        val context = guard.withLock {
            val current = mutable.value
            val material = material
            val actorId = activeActorId
            val selectedClub = current.selectedClub
            if (clubSnapshotGateway == null ||
                current.route != AccountRoute.HOME ||
                current.home?.role !in setOf("PRESIDENT", "SOCIO") ||
                selectedClub == null ||
                actorId == null ||
                material == null
            ) throw AccountFailure(AccountError.IDENTITY_DENIED)
            // The loaded home must belong to the selected club, not just any club.
            if (current.home?.clubId != selectedClub.id) {
                throw AccountFailure(AccountError.IDENTITY_DENIED)
            }
            // The cached snapshot is reused as a baseline only for the same actor, the same
            // session object and the same club. Otherwise the gateway gets null and the read
            // starts from scratch.
            val previous = clubCache?.takeIf {
                clubCacheActorId == actorId &&
                    clubCacheSession === material &&
                    it.clubId == selectedClub.id
            }
            ClubReadContext(epoch, material, actorId, selectedClub.id, previous)
        }
        // The gateway call runs outside the lock, so other calls can change the account state
        // while it is in flight.
        val synchronized = try {
            checkNotNull(clubSnapshotGateway).synchronize(
                session = context.session,
                clubId = context.clubId,
                previous = context.previous
            )
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the AccountFailure handler can see it.
            throw cancelled
        } catch (failure: AccountFailure) {
            if (failure.code in setOf(AccountError.SESSION_EXPIRED, AccountError.IDENTITY_DENIED)) {
                // This passes the epoch captured before the call, so the failure is tied to the
                // state the read started from.
                invalidateIfCurrent(context.epoch, failure.code)
            }
            throw failure
        }
        return guard.withLock {
            // The result only counts if account, session and club are unchanged since the read started.
            val current = mutable.value
            if (epoch != context.epoch ||
                current.route != AccountRoute.HOME ||
                current.home?.clubId != context.clubId ||
                current.selectedClub?.id != context.clubId ||
                activeActorId != context.actorId ||
                material !== context.session
            ) throw AccountFailure(AccountError.IDENTITY_DENIED)
            // The cache is tagged with the actor and session it was read under, which the reuse
            // check above depends on.
            clubCache = synchronized
            clubCacheActorId = context.actorId
            clubCacheSession = context.session
            synchronized
        }
    }

    private suspend fun activePresidentEventSession(): Pair<SessionMaterial, String> =
        guard.withLock {
            val current = mutable.value
            val selectedClub = current.selectedClub
            val material = material
            if (presidentEventsGateway == null ||
                current.route != AccountRoute.HOME ||
                current.home?.role != "PRESIDENT" ||
                selectedClub == null ||
                material == null ||
                current.home?.clubId != selectedClub.id ||
                !UUID_PATTERN.matches(selectedClub.id)
            ) throw AccountFailure(AccountError.IDENTITY_DENIED)
            material to selectedClub.id
        }

    suspend fun presidentEventDrafts(): List<PresidentEventDraft> {
        val (material, clubId) = activePresidentEventSession()
        return checkNotNull(presidentEventsGateway).drafts(material, clubId)
    }

    suspend fun presidentCreateDraft(command: PresidentEventCommand): PresidentEventDraft {
        val (material, clubId) = activePresidentEventSession()
        return checkNotNull(presidentEventsGateway).create(material, clubId, command)
    }

    suspend fun presidentUpdateDraft(
        id: String,
        command: PresidentEventCommand
    ): PresidentEventDraft {
        val (material, clubId) = activePresidentEventSession()
        return checkNotNull(presidentEventsGateway).update(material, clubId, id, command)
    }

    suspend fun backToClubDiscovery() {
        guard.withLock {
            // From any other route this does nothing and the epoch stays the same.
            if (mutable.value.route in setOf(AccountRoute.CLUB_ENTRY, AccountRoute.HOME)) {
                // Raising the epoch makes any synchronize still in flight fail its post-read check
                // instead of filling the cache.
                epoch += 1
                clearClubSnapshotCache()
                clubChangePending = true
                mutable.value = mutable.value.copy(
                    route = AccountRoute.CLUB_DISCOVERY,
                    selectedClub = null,
                    home = null,
                    feeComponents = null,
                    pendingRequests = null,
                    retryAvailable = false,
                    error = null
                )
            }
        }
    }

    private class ClubReadContext(
        val epoch: Long,
        val session: SessionMaterial,
        val actorId: String,
        val clubId: String,
        val previous: ClubSnapshot?
    )

    companion object
}
