/*
 * Passes straight through to the coordinator's backToClubDiscovery, with no extra steps.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

suspend fun returnToClubDiscovery(coordinator: AccountCoordinator) {
    coordinator.backToClubDiscovery()
}
