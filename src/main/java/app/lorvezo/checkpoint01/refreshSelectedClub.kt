package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

/**
 * Suspend wrapper; the refresh itself runs inside the coordinator.
 */
suspend fun refreshSelectedClub(coordinator: AccountCoordinator) {
    coordinator.refreshSelectedClub()
}
