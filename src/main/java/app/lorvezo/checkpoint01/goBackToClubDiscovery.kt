/*
 * Delegates to the coordinator's backToClubDiscovery, adding no logic of its own.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

suspend fun goBackToClubDiscovery(coordinator: AccountCoordinator) {
    coordinator.backToClubDiscovery()
}
