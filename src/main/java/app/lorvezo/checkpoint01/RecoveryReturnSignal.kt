/*
 * A one-shot flag that Compose observes: requestReset sets pendingReset and consume clears it.
 * Repeated requests before consume merge into one.
 */
package app.lorvezo.checkpoint01

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class RecoveryReturnSignal {
    var pendingReset by mutableStateOf(false)
        private set

    fun requestReset() {
        pendingReset = true
    }

    fun consume() {
        pendingReset = false
    }
}
