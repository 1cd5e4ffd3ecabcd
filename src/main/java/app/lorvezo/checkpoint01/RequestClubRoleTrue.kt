package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/** Adaptador de AccountCoordinator: solicita el rol de club con `true` y descarta el resultado. */
class RequestClubRoleTrue(private val coordinator: AccountCoordinator) {
    /**
     * Always passes true; any exception from the coordinator reaches the caller.
     */
    suspend fun execute() {
        coordinator.requestClubRole(true)
    }
}
