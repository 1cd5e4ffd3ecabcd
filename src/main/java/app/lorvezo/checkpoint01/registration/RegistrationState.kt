/*
 * Keeps the registration form as an immutable value: every action returns a new copy instead of
 * changing this one. blur checks one field and submit checks all of them, and both use the private
 * error function. The live flag only changes the wording of messages, and it decides whether a
 * clean submit shows Preview feedback.
 */
package app.lorvezo.checkpoint01.registration

internal data class RegistrationState(
    val firstName: String = "",
    val lastName: String = "",
    val email: String = "",
    val birthDate: CalendarDate? = null,
    val password: String = "",
    val termsChecked: Boolean = false,
    val passwordVisible: Boolean = false,
    val errors: Map<RegistrationField, String> = emptyMap(),
    val feedback: RegistrationFeedback? = null,
) {
    /**
     * A fixed string keeps the name, email and password out of any text that toString produces.
     */
    override fun toString(): String = "RegistrationState(redacted)"

    /**
     * Only text fields change here; BirthDate and Terms return this unchanged. Errors are left as
     * they are until blur or submit runs again.
     */
    fun edit(field: RegistrationField, value: String): RegistrationState = when (field) {
        RegistrationField.FirstName -> copy(firstName = value)
        RegistrationField.LastName -> copy(lastName = value)
        RegistrationField.Email -> copy(email = value)
        RegistrationField.Password -> copy(password = value)
        RegistrationField.BirthDate, RegistrationField.Terms -> this
    }

    fun selectDate(value: CalendarDate): RegistrationState = copy(birthDate = value)

    fun togglePassword(): RegistrationState =
        copy(passwordVisible = !passwordVisible)

    /**
     * Checking the box clears the Terms error at once. Unchecking it keeps the errors as they are.
     * Feedback is cleared in both cases.
     */
    fun setTerms(value: Boolean): RegistrationState =
        copy(
            termsChecked = value,
            errors = if (value) errors - RegistrationField.Terms else errors,
            feedback = null,
        )

    fun showFeedback(value: RegistrationFeedback): RegistrationState =
        copy(feedback = value)

    fun dismissFeedback(): RegistrationState =
        copy(feedback = null)

    fun clear(): RegistrationState =
        RegistrationState()

    fun blur(
        field: RegistrationField,
        today: CalendarDate,
        policy: AgePolicy,
        live: Boolean = false,
    ): RegistrationState {
        val error = error(field, today, policy, live)
        // A valid field drops its key. An invalid field replaces any older message for that field.
        return copy(errors = if (error == null) errors - field else errors + (field to error))
    }

    fun submit(
        today: CalendarDate,
        policy: AgePolicy,
        live: Boolean = false,
    ): RegistrationState {
        // Fields without an error are skipped, so this map replaces the previous errors
        // completely.
        val nextErrors = RegistrationField.entries.mapNotNull { candidate ->
            error(candidate, today, policy, live)?.let { candidate to it }
        }.toMap()
        return copy(
            errors = nextErrors,
            feedback = if (nextErrors.isEmpty() && !live) RegistrationFeedback.Preview else null,
        )
    }

    private fun error(
        field: RegistrationField,
        today: CalendarDate,
        policy: AgePolicy,
        live: Boolean,
    ): String? = when (field) {
        // Because of trim, a name of only spaces counts as empty.
        RegistrationField.FirstName -> "Inserisci il nome.".takeIf { firstName.trim().isEmpty() }
        RegistrationField.LastName -> "Inserisci il cognome.".takeIf { lastName.trim().isEmpty() }
        RegistrationField.Email -> {
            val ok = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(email.trim())
            when {
                ok -> null
                live -> "Inserisci un indirizzo email valido."
                else -> "Inserisci un indirizzo email valido per l’anteprima."
            }
        }
        RegistrationField.Password -> when {
            // A blank password fails, but a non-blank one is kept untrimmed.
            password.isNotBlank() -> null
            live -> "Inserisci una password."
            else -> "Inserisci una password non vuota per l’anteprima."
        }
        RegistrationField.BirthDate -> when (evaluateAge(birthDate, today, policy)) {
            AgeEligibility.Missing -> "Seleziona la data di nascita."
            AgeEligibility.InvalidDate,
            AgeEligibility.Future,
            -> "Seleziona una data di nascita valida, non futura."
            AgeEligibility.InvalidReferenceDate -> "Controllo età non disponibile. Riprova."
            AgeEligibility.UnderAge -> when {
                live -> "Requisiti di età non soddisfatti per la registrazione."
                else -> "Per questa anteprima è richiesta un’età di almeno ${policy.minimumYears} anni. " +
                    "Il percorso per età inferiori non è disponibile."
            }
            AgeEligibility.Eligible -> null
        }
        RegistrationField.Terms -> when {
            termsChecked -> null
            live -> "Accetta i Termini correnti per registrarti."
            else -> "Seleziona la casella dei Termini per provare il modulo. " +
                "Nessuna accettazione viene registrata."
        }
    }
}
