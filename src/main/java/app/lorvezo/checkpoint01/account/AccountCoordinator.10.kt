package app.lorvezo.checkpoint01.account

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AccountCoordinator {
    private val mutable = MutableStateFlow(AccountViewState())

    private var material: SessionMaterial? = null

    private val guard = Mutex()

    private var activeActorId: String = ""

    suspend fun chooseClub(club: DiscoveryClub) {
        val session = guard.withLock {
            // This return leaves chooseClub itself, so a changed route or a club not in the
            // current list is ignored.
            if (mutable.value.route != AccountRoute.CLUB_DISCOVERY || club.id !in mutable.value.clubs.map { it.id }) return
            material
        } ?: return
        // Nothing runs without an epoch, and later failures are reported against this epoch.
        val epoch = begin() ?: return
        // CancellationException is caught before Exception; otherwise the generic catch would
        // swallow cancellation.
        try {
            updateClubView(epoch, session, club.id, guard.withLock { activeActorId })
        } catch (error: CancellationException) {
            // Record the failure even though the caller was cancelled, then rethrow.
            withContext(NonCancellable) { failed(epoch, AccountError.UNAVAILABLE) }
            throw error
        } catch (error: AccountFailure) {
            failed(epoch, error.code)
        } catch (error: Exception) {
            failed(epoch, AccountError.UNAVAILABLE)
        }
    }

    suspend fun refreshSelectedClub() {
        val (session, club) = selectedAuthorizedClub() ?: return
        val epoch = begin() ?: return
        try { updateClubView(epoch, session, club.id, guard.withLock { activeActorId }) }
        catch (error: CancellationException) {
            // NonCancellable lets failed suspend after cancellation instead of throwing at once.
            withContext(NonCancellable) { failed(epoch, AccountError.UNAVAILABLE) }
            throw error
        }
        catch (error: AccountFailure) { failed(epoch, error.code) }
        catch (error: Exception) { failed(epoch, AccountError.UNAVAILABLE) }
    }

}
