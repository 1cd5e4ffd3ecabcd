package app.lorvezo.checkpoint01.registration

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Forwards to submit exactly as SubmitAction16 does; the keyboard controller here may also be
 * null.
 */
class SubmitAction23 internal constructor(
    private val keyboard: SoftwareKeyboardController?,
    private val policy: AgePolicy,
    private val onSubmit: (RegistrationState) -> Unit,
    private val form: androidx.compose.runtime.MutableState<RegistrationState>,
    private val clock: LocalDateProvider,
    private val focus: Map<RegistrationField, FocusRequester>,
) : () -> Unit {
    override operator fun invoke() {
        // The state holder is passed, so submit sees the form as it is now.
        keyboard.submit(
            policy = this.policy,
            onSubmit = this.onSubmit,
            form = this.form,
            clock = this.clock,
            focus = this.focus,
        )
    }
}
