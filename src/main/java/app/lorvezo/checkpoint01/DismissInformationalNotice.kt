package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/** Adaptador de AccountCoordinator: descarta el aviso informativo y descarta el resultado. */
class DismissInformationalNotice(private val coordinator: AccountCoordinator) {
    /**
     * Must run inside a coroutine; any result from the coordinator is ignored.
     */
    suspend fun execute() {
        coordinator.dismissInformationalNotice()
    }
}
