package app.lorvezo.checkpoint01.registration

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.text.input.VisualTransformation
import app.lorvezo.checkpoint01.login.LoginTypography
import app.lorvezo.checkpoint01.login.OutlineGlyph

/**
 * Holds every argument of registrationScreenLambda so the same call can run again later; the three
 * changed masks stay as captured, while composer and changed come from each invocation.
 */
class RegistrationScreenLambda9(
    val label: String,
    val field: RegistrationField,
    val value: String,
    val typography: LoginTypography,
    val glyph: OutlineGlyph,
    val errors: Map<RegistrationField, String?>,
    val values: Map<RegistrationField, String>,
    val onValueChange: (String) -> Unit,
    val onFocusChange: () -> Unit,
    val contentType: ContentType,
    val flags: Int,
    val onAction: () -> Unit,
    val transformation: VisualTransformation,
    val content: (@Composable () -> Unit)?,
    val changed0: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, changed: Int) {
        // Order must match registrationScreenLambda's parameters; several share a type (String,
        // Int), so a swap would still compile.
        registrationScreenLambda(
            this.label,
            this.field,
            this.value,
            this.typography,
            this.glyph,
            this.errors,
            this.values,
            this.onValueChange,
            this.onFocusChange,
            this.contentType,
            this.flags,
            this.onAction,
            this.transformation,
            this.content,
            this.changed0,
            this.changed1,
            this.changed2,
            composer,
            changed,
        )
    }
}
