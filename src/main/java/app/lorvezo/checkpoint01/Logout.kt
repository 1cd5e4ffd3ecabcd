package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/** Adaptador de AccountCoordinator: cierra la sesión y descarta el resultado. */
class Logout(private val coordinator: AccountCoordinator) {
    /**
     * Same coordinator call as LogoutConfirmed; no confirmation is checked before logging out.
     */
    suspend fun execute() {
        coordinator.logout()
    }
}
