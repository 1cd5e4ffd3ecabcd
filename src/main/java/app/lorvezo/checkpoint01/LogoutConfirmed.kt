package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/** Adaptador de AccountCoordinator: cierra la sesión y descarta el resultado. */
class LogoutConfirmed(private val coordinator: AccountCoordinator) {
    /**
     * Makes the same call as Logout, so both log out identically.
     */
    suspend fun execute() {
        coordinator.logout()
    }
}
