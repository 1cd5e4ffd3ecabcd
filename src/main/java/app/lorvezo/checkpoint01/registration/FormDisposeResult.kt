/*
 * Wraps the registration form's state holder as a DisposableEffectResult, so disposing the effect
 * writes back clear()'s result.
 */
package app.lorvezo.checkpoint01.registration

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Clears the form when it leaves composition.
 */
internal class FormDisposeResult(private val form: MutableState<RegistrationState>) : DisposableEffectResult {
    override fun dispose() {
        form.value = form.value.clear()
    }
}
