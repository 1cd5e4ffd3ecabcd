/*
 * Empties the given password state when its Compose disposable effect is disposed, so the typed
 * text does not outlive that effect.
 */
package app.lorvezo.checkpoint01.login

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ClearPasswordOnDispose(
    private val passwordState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        passwordState.value = ""
    }
}
