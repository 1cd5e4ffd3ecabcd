/*
 * Delegates directly to the coordinator's returnToLogin, adding no other behaviour.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.account.AccountCoordinator

suspend fun returnToLogin(coordinator: AccountCoordinator) {
    coordinator.returnToLogin()
}
