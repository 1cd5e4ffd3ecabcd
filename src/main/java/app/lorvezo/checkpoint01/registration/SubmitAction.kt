/*
 * Wraps the registration submit as a function object: each call forwards the keyboard, age policy,
 * optional submit callback, form state, date provider and per-field focus requesters to the submit
 * extension.
 */
package app.lorvezo.checkpoint01.registration

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Keyboard may be null; it is passed as is to submit, which must accept a null controller.
 */
class SubmitAction internal constructor(
    private val keyboard: SoftwareKeyboardController?,
    private val policy: AgePolicy,
    private val onSubmit: ((RegistrationState) -> Unit)?,
    private val form: MutableState<RegistrationState>,
    private val clock: LocalDateProvider,
    private val focus: Map<RegistrationField, FocusRequester>,
) : () -> Unit {
    /**
     * A date provider is passed rather than a date, so submit can read the reference date when the
     * user submits instead of when the action was built.
     */
    override operator fun invoke() {
        // The form state holder is passed, not its value, so submit reads and writes the current
        // form.
        keyboard.submit(
            policy = this.policy,
            onSubmit = this.onSubmit,
            form = this.form,
            clock = this.clock,
            focus = this.focus,
        )
    }
}
