package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/** Adaptador de AccountCoordinator: confirma los documentos actuales y descarta el resultado. */
class ConfirmCurrentDocuments(private val coordinator: AccountCoordinator) {
    /**
     * Nothing is caught here; a failing confirmation reaches the caller as an exception.
     */
    suspend fun execute() {
        coordinator.confirmCurrentDocuments()
    }
}
