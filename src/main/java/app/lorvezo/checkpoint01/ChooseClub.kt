package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.DiscoveryClub

/** Adaptador de AccountCoordinator: elige el club dado y descarta el resultado. */
class ChooseClub(
    private val coordinator: AccountCoordinator,
    private val club: DiscoveryClub,
) {
    /**
     * The club is fixed at construction, so every call chooses that same club.
     */
    suspend fun execute() {
        coordinator.chooseClub(club)
    }
}
