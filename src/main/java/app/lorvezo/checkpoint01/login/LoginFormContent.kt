/*
 * Builds the Compose body of a login screen: a brand header, email and password fields, a "remain
 * connected" toggle, a recover link, a legal-consent checkbox, sign-in and register buttons, and
 * links to the terms and privacy documents. All form state lives in MutableState holders supplied
 * by the caller. Reading their .value during composition makes this UI recompose when they change,
 * and the write-backs here are visible to whoever owns them. Sign-in, recover, terms and privacy
 * are each sent to runLoginAction with a PreviewAction tag, the callbacks and all four state
 * holders, so what those actions do with the inputs is decided there. Register skips that path and
 * only hides the keyboard before calling onRegister.
 */
package app.lorvezo.checkpoint01.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds everything the form needs as constructor fields, so Content takes no parameters. The four
 * callbacks routed through runLoginAction are nullable and are forwarded as they are. The keyboard
 * controller may be null and is only touched through a safe call.
 */
internal class LoginFormContent(
    private val type: LoginTypography,
    private val passwordFocus: FocusRequester,
    private val keyboard: SoftwareKeyboardController?,
    private val onSignIn: ((String, String, Boolean, Boolean) -> Unit)?,
    private val onRecover: ((String) -> Unit)?,
    private val onTermsDocument: (() -> Unit)?,
    private val onPrivacyDocument: (() -> Unit)?,
    private val onRegister: () -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val preview: MutableState<LoginPreviewState>,
    private val legalConfirmed: MutableState<Boolean>,
) {
    /**
     * Emits its children in a fixed top-to-bottom order, and the Spacer heights set the gaps
     * between sections. Being an extension on ColumnScope, it can only be called from inside a
     * Column.
     */
    @Composable
    fun ColumnScope.Content() {
        // Brand header ----------------------------------------------------------------
        BasicText(
            text = AnnotatedString.Builder().apply {
                // Only "Club" gets the electric colour: pushStyle opens the span just before it
                // and pop closes it, so "Inter" keeps the colour of the heading style.
                append("Inter")
                pushStyle(SpanStyle(color = LoginColors.electric))
                append("Club")
                pop()
            }.toAnnotatedString(),
            style = type.heading.copy(fontSize = 32.sp, lineHeight = 36.sp),
        )
        Spacer(Modifier.height(6.dp))
        Label(
            text = "La tua passione, sempre con te.",
            style = type.small.copy(color = LoginColors.gray, textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(24.dp))

        // Form ------------------------------------------------------------------------
        Label("Accedi", type.heading, Modifier.semantics(mergeDescendants = false) { heading() })

        Spacer(Modifier.height(20.dp))
        // The value is read here so this composition follows the holder, and typing writes
        // straight back into it through onValueChange.
        val emailValue = email.value
        // With ImeAction.Next, the keyboard action moves focus to passwordFocus. That requester is
        // attached to the password field's modifier below, which is why both fields must stay in
        // the same composition.
        LabeledField(
            label = "Email",
            value = emailValue,
            onValueChange = { email.value = it },
            typography = type,
            modifier = Modifier.fillMaxWidth().testTag("email-input"),
            placeholder = "nome@esempio.it",
            glyph = OutlineGlyph.Email,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
            contentType = ContentType.EmailAddress,
        )

        Spacer(Modifier.height(12.dp))
        val passwordValue = password.value
        // Keyed on the keyboard and the four callbacks, the lambda is rebuilt only when one of
        // them changes. The state holders are passed as objects rather than current values, so
        // their contents are not frozen when the lambda is created. The explicit
        // KeyboardActionScope parameter lets it be used as the onDone action.
        val signInFromKeyboard = remember(keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument) {
            { _: KeyboardActionScope ->
                runLoginAction(
                    keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument,
                    password, email, preview, legalConfirmed, PreviewAction.SignIn,
                )
            }
        }
        // Pressing Done on this field runs the same SignIn path as the Accedi button. The
        // transformation only changes how the text is drawn: password.value always holds the typed
        // characters, masked unless preview marks the password visible. PasswordToggleIcon
        // receives the whole preview holder.
        LabeledField(
            label = "Password",
            value = passwordValue,
            onValueChange = { password.value = it },
            typography = type,
            modifier = Modifier.fillMaxWidth().focusRequester(passwordFocus).testTag("password-input"),
            placeholder = "La tua password",
            glyph = OutlineGlyph.Lock,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                autoCorrectEnabled = false,
            ),
            keyboardActions = KeyboardActions(onDone = signInFromKeyboard),
            contentType = ContentType.Password,
            visualTransformation = if (preview.value.passwordVisible) VisualTransformation.None
            else PasswordVisualTransformation(),
            trailingIcon = { PasswordToggleIcon(preview) },
        )

        Spacer(Modifier.height(8.dp))
        // Both children take weight(1f), so they split the width left after the 8dp gap equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val remainChecked = preview.value.remainConnected
            // toggleable with Role.Checkbox turns the whole row, box and label, into one checkbox
            // for touch and accessibility, with a minimum height of 48dp. A change replaces the
            // preview object with the result of setRemainConnected, and that assignment is what
            // notifies readers.
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .testTag("remain-connected")
                    .focusOutline()
                    .toggleable(
                        value = remainChecked,
                        role = Role.Checkbox,
                        onValueChange = {
                            preview.value = preview.value.setRemainConnected(it)
                        },
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox is drawn by hand. Its fill is electric when checked and night
                // otherwise, the 1dp electric border is always drawn, and the check glyph appears
                // only when checked.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .background(
                            if (preview.value.remainConnected) LoginColors.electric else LoginColors.night,
                            RoundedCornerShape(4.dp),
                        )
                        .border(1.dp, LoginColors.electric, RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (preview.value.remainConnected) {
                        OutlineIcon(
                            OutlineGlyph.Check,
                            Modifier.size(16.dp),
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
                Label("Rimani collegato", type.small)
            }
            // Recover uses the same dispatcher and keys as sign-in, differing only in its
            // PreviewAction tag.
            val onRecoverClick = remember(keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument) {
                {
                    runLoginAction(
                        keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument,
                        password, email, preview, legalConfirmed, PreviewAction.Recover,
                    )
                }
            }
            LegalLink(
                text = "Hai dimenticato la password?",
                typography = type,
                onClick = onRecoverClick,
                modifier = Modifier
                    .weight(1f)
                    .testTag("recover-action"),
            )
        }

        Spacer(Modifier.height(12.dp))
        val legalChecked = legalConfirmed.value
        // Built the same way as the remain-connected row, except that a change writes the Boolean
        // straight into legalConfirmed instead of going through the preview object. The minimum
        // height is 56dp.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .testTag("login-legal-confirmation")
                .toggleable(
                    value = legalChecked,
                    role = Role.Checkbox,
                    onValueChange = { legalConfirmed.value = it },
                )
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .background(
                        if (legalConfirmed.value) LoginColors.electric else LoginColors.night,
                        RoundedCornerShape(4.dp),
                    )
                    .border(1.dp, LoginColors.electric, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (legalConfirmed.value) {
                    OutlineIcon(
                        OutlineGlyph.Check,
                        Modifier.size(16.dp),
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the long consent text the width left after the 20dp box and the
            // 10dp spacer, so it wraps instead of pushing the row wider.
            Label(
                text = "Accetto i Termini di servizio e dichiaro di aver preso visione dell'Informativa Privacy.",
                style = type.small,
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(16.dp))
        // This button and the password field's Done action both send PreviewAction.SignIn, so
        // keyboard and button submissions follow one path.
        ActionButton(
            label = "Accedi",
            typography = type,
            onClick = remember(keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument) {
                {
                    runLoginAction(
                        keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument,
                        password, email, preview, legalConfirmed, PreviewAction.SignIn,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("sign-in-action"),
            primary = true,
        )

        Spacer(Modifier.height(12.dp))
        // Register bypasses runLoginAction. It reads neither field nor the consent flag, hides the
        // keyboard if a controller exists, then calls onRegister. It is remembered only against
        // those two values.
        ActionButton(
            label = "Registrati",
            typography = type,
            onClick = remember(keyboard, onRegister) {
                {
                    keyboard?.hide()
                    onRegister()
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("register-action"),
        )

        Spacer(Modifier.height(24.dp))
        // A full-width box 1dp high acts as the section divider.
        Box(Modifier.fillMaxWidth().height(1.dp).background(LoginColors.steel))
        Spacer(Modifier.height(12.dp))
        Label(
            "Informazioni legali",
            type.small.copy(color = LoginColors.gray),
        )
        // The terms link takes the remaining width through weight(1f), while the privacy link
        // keeps only the width its text needs. Both dispatch through runLoginAction with their own
        // tags, and the document callbacks are among the arguments passed.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LegalLink(
                text = "Termini e condizioni d'uso",
                typography = type,
                onClick = remember(keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument) {
                    {
                        runLoginAction(
                            keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument,
                            password, email, preview, legalConfirmed, PreviewAction.Terms,
                        )
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("terms-action"),
            )
            LegalLink(
                text = "Privacy",
                typography = type,
                onClick = remember(keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument) {
                    {
                        runLoginAction(
                            keyboard, onSignIn, onRecover, onTermsDocument, onPrivacyDocument,
                            password, email, preview, legalConfirmed, PreviewAction.Privacy,
                        )
                    }
                },
                modifier = Modifier.testTag("privacy-action"),
            )
        }
    }
}
