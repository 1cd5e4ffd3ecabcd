/*
 * Delegates straight to the coordinator's returnToLogin, with no extra state.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

internal suspend fun returnToLoginFlow(
    coordinator: AccountCoordinator
) {
    coordinator.returnToLogin()
}
