package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/** Adaptador de AccountCoordinator: busca clubes con la consulta dada y descarta el resultado. */
class SearchClubs(
    private val coordinator: AccountCoordinator,
    private val query: String,
) {
    /**
     * The query goes through unchanged; empty or blank strings are not filtered.
     */
    suspend fun execute() {
        coordinator.searchClubs(query)
    }
}
