package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/** Adaptador de AccountCoordinator: solicita el rol de club con `false` y descarta el resultado. */
class RequestClubRoleFalse(private val coordinator: AccountCoordinator) {
    /**
     * Always passes false; coordinator failures propagate, since nothing here catches them.
     */
    suspend fun execute() {
        coordinator.requestClubRole(false)
    }
}
