/*
 * A one-shot flag that Compose observes: requestLogin sets pendingLogin and consume clears it.
 * Several requests before consume count as one.
 */
package app.lorvezo.checkpoint01

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class SignupReturnSignal {
    var pendingLogin by mutableStateOf(false)
        private set

    fun requestLogin() {
        pendingLogin = true
    }

    fun consume() {
        pendingLogin = false
    }
}
