/*
 * Renders the show/hide password control as a touch target that swaps the preview state on each
 * click. The shared MutableState is read on every recomposition for both the accessibility label
 * and the eye glyph, and written by the click handler, so label and icon follow each toggle.
 */
package app.lorvezo.checkpoint01.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun PasswordToggleIcon(
    preview: MutableState<LoginPreviewState>,
) {
    // The label names the action a click will take: while the password is visible, it offers to
    // hide it.
    val label = if (preview.value.passwordVisible) "Nascondi password" else "Mostra password"
    Box(
        modifier = Modifier
            .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
            .focusOutline()
            .testTag("password-toggle")
            .semantics { contentDescription = label }
            .clickable(role = Role.Button) {
                // Assigning a new value, rather than mutating the old one, is what lets Compose
                // see the change and recompose.
                preview.value = preview.value.togglePassword()
            },
        contentAlignment = Alignment.Center,
    ) {
        OutlineIcon(
            glyph = if (preview.value.passwordVisible) OutlineGlyph.EyeOff else OutlineGlyph.Eye,
            modifier = Modifier.size(24.dp),
        )
    }
}
