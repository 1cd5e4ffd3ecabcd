package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/** Adaptador de AccountCoordinator: vuelve al descubrimiento de clubes y descarta el resultado. */
class BackToClubDiscovery(private val coordinator: AccountCoordinator) {
    /**
     * No catch here, so coordinator exceptions propagate to the calling coroutine.
     */
    suspend fun execute() {
        coordinator.backToClubDiscovery()
    }
}
