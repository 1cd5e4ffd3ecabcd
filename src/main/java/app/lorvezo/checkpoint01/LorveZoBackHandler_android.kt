/*
 * Sends system back presses to onBack through androidx BackHandler, but only while enabled is
 * true.
 */
package app.lorvezo.checkpoint01

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

@Composable
internal fun LorveZoBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled, onBack)
}
