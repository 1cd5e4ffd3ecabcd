package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/**
 * Suspend wrapper; the refresh itself runs inside the coordinator.
 */
suspend fun refreshSelectedClub(coordinator: AccountCoordinator) {
    coordinator.refreshSelectedClub()
}

/** Adaptador de AccountCoordinator: refresca el club seleccionado y descarta el resultado. */
class RefreshSelectedClub(private val coordinator: AccountCoordinator) {
    /**
     * Suspends until the coordinator finishes, then drops whatever it returns.
     */
    suspend fun execute() {
        coordinator.refreshSelectedClub()
    }
}
