/*
 * Draws a clickable box holding a 24dp eye icon that reads and writes the shared registration form
 * state. Each click stores togglePassword()'s result back into the MutableState, and the next
 * recomposition reads passwordVisible again to pick both the icon and the spoken label.
 */
package app.lorvezo.checkpoint01.registration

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
import app.lorvezo.checkpoint01.login.OutlineGlyph
import app.lorvezo.checkpoint01.login.OutlineIcon
import app.lorvezo.checkpoint01.login.focusOutline

/**
 * The password-reveal control. The description flips with the state so the
 * announced label names the next action.
 */
@Composable
internal fun PasswordVisibilityToggle(form: MutableState<RegistrationState>) {
    val visible = form.value.passwordVisible
    val description = if (visible) "Nascondi password" else "Mostra password"
    // The 48dp minimum size gives a touch target larger than the 24dp icon alone would provide.
    Box(
        modifier =
            Modifier
                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                .focusOutline()
                .testTag("registration-password-toggle")
                .semantics {
                    // This is set through semantics so screen readers have a label to announce,
                    // because the Box shows no text.
                    contentDescription = description
                }
                .clickable(role = Role.Button) {
                    // This replaces the whole state value, so composables that read form.value
                    // recompose with the toggled flag.
                    form.value = form.value.togglePassword()
                },
        contentAlignment = Alignment.Center,
    ) {
        // Eye-off while the password is shown, eye while it is hidden.
        OutlineIcon(
            glyph = if (visible) OutlineGlyph.EyeOff else OutlineGlyph.Eye,
            modifier = Modifier.size(24.dp),
        )
    }
}
