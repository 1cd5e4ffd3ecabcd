/*
 * A counter that Compose observes; each requestCheck raises revision by one, so every request is a
 * distinct change.
 */
package app.lorvezo.checkpoint01

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class SessionCheckSignal {
    var revision by mutableStateOf(0L)
        private set

    fun requestCheck() {
        revision += 1L
    }
}
