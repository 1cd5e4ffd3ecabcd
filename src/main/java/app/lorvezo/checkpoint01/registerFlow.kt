/*
 * Checks a registration form against the legal document pair last shown to the user, builds a
 * registration command and passes it to the coordinator. Every failed check writes an Italian
 * message into accountMessage and returns before register is called. The command comes from the
 * factory when one is given, otherwise from the registration entry. After registering, an
 * EMAIL_PENDING route moves the auth destination to Login.
 */
package app.lorvezo.checkpoint01

import androidx.compose.runtime.MutableState

import app.lorvezo.checkpoint01.account.AccountCoordinator
import app.lorvezo.checkpoint01.account.AccountError
import app.lorvezo.checkpoint01.account.AccountRoute
import app.lorvezo.checkpoint01.account.LegalDocumentPair
import app.lorvezo.checkpoint01.account.RegistrationCommand
import app.lorvezo.checkpoint01.account.RegistrationEntry
import app.lorvezo.checkpoint01.registration.AuthDestination
import app.lorvezo.checkpoint01.registration.RegistrationState

internal suspend fun registerFlow(
    form: RegistrationState,
    factory: ((RegistrationState) -> RegistrationCommand)?,
    registrationEntry: RegistrationEntry?,
    coordinator: AccountCoordinator,
    publicLegalPair: MutableState<LegalDocumentPair?>,
    privacyPresentedId: MutableState<String?>,
    termsPresentedId: MutableState<String?>,
    accountMessage: MutableState<String?>,
    authDestination: MutableState<AuthDestination>
) {
    val presentedPair = publicLegalPair.value
    // Both presented ids must match the current pair. A null pair or any mismatch, such as an
    // outdated terms id, blocks registration.
    if (
        presentedPair == null ||
        privacyPresentedId.value != presentedPair.privacy.id ||
        termsPresentedId.value != presentedPair.terms.id
    ) {
        accountMessage.value = "Consulta i documenti correnti prima di registrarti."
        return
    }
    val command = try {
        // A missing birth date throws here so the catch below reports unavailable data. A null
        // factory with a null entry fails the same way.
        val birthDate = form.birthDate ?: throw IllegalArgumentException()
        factory?.invoke(form) ?: registrationEntry!!.command(
            form.firstName,
            form.lastName,
            form.email,
            form.password,
            birthDate.year,
            birthDate.month,
            birthDate.day,
            presentedPair,
            form.termsChecked,
            privacyPresentedId.value == presentedPair.privacy.id
        )
    } catch (_: Exception) {
        accountMessage.value = "Dati di registrazione non disponibili."
        return
    }
    // Compares the built command's legal version ids against the presented pair again, because a
    // factory-built command may carry other ids.
    if (
        presentedPair.terms.id != command.legal.termsVersionId ||
        presentedPair.privacy.id != command.legal.privacyNoticeVersionId ||
        privacyPresentedId.value != presentedPair.privacy.id
    ) {
        accountMessage.value = "Consulta i documenti correnti prima di registrarti."
        return
    }
    // Retry a registration whose outcome was left uncertain by a previous attempt.
    val recoverPreviousAttempt = registrationEntry != null &&
        coordinator.state.value.error == AccountError.REGISTRATION_UNCERTAIN
    coordinator.register(command, recoverPreviousAttempt)
    // Only an EMAIL_PENDING route switches the screen to Login. Any other route leaves
    // authDestination unchanged.
    if (coordinator.state.value.route == AccountRoute.EMAIL_PENDING) {
        authDestination.value = AuthDestination.Login
    }
}
