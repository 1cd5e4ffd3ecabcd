package app.lorvezo.checkpoint01.registration

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the form when it leaves composition.
 */
internal class FormDisposeResult(private val form: androidx.compose.runtime.MutableState<RegistrationState>) : DisposableEffectResult {
    override fun dispose() {
        // Writes through the shared state, so other readers see the cleared form.
        form.value = form.value.clear()
    }
}
