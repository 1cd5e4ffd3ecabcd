/*
 * Starts a human attempt on the registration client when one exists, shows registration through
 * the coordinator, then advances the auth destination through register. An exception in either
 * step sets the same Italian unavailability message.
 */
package app.lorvezo.checkpoint01

import androidx.compose.runtime.MutableState

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.RegistrationEntry
import app.lorvezo.checkpoint01.registration.AuthDestination

internal suspend fun showRegistrationFlow(
    registrationEntry: RegistrationEntry?,
    coordinator: AccountCoordinator,
    authDestination: MutableState<AuthDestination>,
    accountMessage: MutableState<String?>
) {
    try {
        registrationEntry?.client?.beginHumanAttempt()
        coordinator.showRegistration()
    } catch (_: Exception) {
        accountMessage.value = "Il tentativo di registrazione non è disponibile."
        // Returning here leaves the destination unchanged when the attempt or the coordinator step
        // fails.
        return
    }
    try {
        authDestination.value = authDestination.value.register()
    } catch (_: Exception) {
        accountMessage.value = "Il tentativo di registrazione non è disponibile."
    }
}
