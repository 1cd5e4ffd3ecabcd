/*
 * Wraps the registration form's back action as a function object that hands the keyboard
 * controller, back callback, picker flag and form state to the leave extension on each call.
 */
package app.lorvezo.checkpoint01.registration

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

class BackToLoginAction internal constructor(
    private val keyboard: SoftwareKeyboardController?,
    private val onBack: () -> Unit,
    private val pickerOpen: MutableState<Boolean>,
    private val form: MutableState<RegistrationState>,
) : () -> Unit {
    /**
     * The keyboard controller may be null and is passed unchanged to leave.
     */
    override operator fun invoke() {
        // The state holders are passed, not their values, so leave sees and changes the picker and
        // form as they are at the moment of the call.
        keyboard.leave(
            onBack = this.onBack,
            pickerOpen = this.pickerOpen,
            form = this.form,
        )
    }
}
