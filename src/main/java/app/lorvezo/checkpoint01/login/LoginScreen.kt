/*
 * Builds a full-screen login layout: a cropped background image, a scrolling centred ticket
 * holding the form, a fixed disclaimer footer, and up to three dialogs drawn over it. LoginScreen
 * keeps the form state (email, password, legal confirmation and preview state) in remembered
 * MutableState objects and hands the same objects to LoginFormContent. That form's actions go
 * through runLoginAction, which either forwards the values to an optional callback or stores a
 * request in the preview state. LoginScreen then shows that stored request as a feedback dialog.
 * LabeledField is the shared single-line input, with a label, icon, placeholder and focus border,
 * and it scrolls itself into view while focused.
 */
package app.lorvezo.checkpoint01.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.resources.Res
import app.lorvezo.checkpoint01.resources.cp02_background
import org.jetbrains.compose.resources.painterResource

/**
 * Every nullable callback is optional: when it is absent, the matching action falls back to
 * preview feedback in runLoginAction. The notice dialog takes precedence over the account message,
 * while preview feedback is shown independently of both.
 */
@Suppress("ktlint:standard:function-naming", "LongParameterList")
@Composable
fun LoginScreen(
    showNotice: Boolean,
    onNoticeContinue: () -> Unit,
    onRegister: () -> Unit,
    onSignIn: ((String, String, Boolean, Boolean) -> Unit)? = null,
    onRecover: ((String) -> Unit)? = null,
    accountMessage: String? = null,
    onDismissAccountMessage: () -> Unit = {},
    onTermsDocument: (() -> Unit)? = null,
    onPrivacyDocument: (() -> Unit)? = null,
) {
    val typography = loginTypography()
    // Holds remainConnected and any pending feedback, and is changed only by assigning the results
    // of request or dismissFeedback.
    val preview = remember { mutableStateOf(LoginPreviewState()) }
    val email = remember { mutableStateOf("") }
    // Passed to onSignIn as its fourth argument, after the remain-connected flag.
    val legalConfirmed = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    // Clear the password when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { password.value = "" } }
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    // True whenever the keyboard inset is above zero pixels, and this is re-read on recomposition.
    // It decides which of the two ShortNotice placements below is used.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(LoginColors.Night)
                .testTag("login-screen")
                .semantics { paneTitle = "Accedi" },
    ) {
        Image(
            painter = painterResource(Res.drawable.cp02_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // safeDrawing insets plus imePadding shrink this column so that its content stays above
        // the system bars and the keyboard.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives this box all the height the footer leaves, and BoxWithConstraints
            // exposes that height as maxHeight.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // Top gap is 18% of the available height, clamped. For example, 600dp gives 108dp,
                // 100dp gives 18dp raised to 24dp, and 1000dp gives 180dp capped at 140dp.
                val desiredSpacer = (maxHeight * 0.18f).coerceIn(24.dp, 140.dp)
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(desiredSpacer))
                    TicketShell(
                        modifier =
                            Modifier
                                .widthIn(max = 480.dp)
                                .fillMaxWidth()
                                .testTag("login-ticket"),
                    ) {
                        // Content runs with the LoginFormContent as receiver, which is built from
                        // the same MutableState objects. Edits made in the form are therefore what
                        // runLoginAction later reads.
                        with(
                            LoginFormContent(
                                typography, requester, controller, onSignIn, onRecover, onTermsDocument, onPrivacyDocument,
                                onRegister, email, password, preview, legalConfirmed,
                            ),
                        ) { Content() }
                    }
                    Spacer(Modifier.height(24.dp))
                    // With the keyboard open, the footer scrolls with the form, so it takes no
                    // fixed space above the keyboard. Exactly one of this call and the one below
                    // is composed at any time.
                    if (imeVisible) ShortNotice(typography)
                }
            }
            // With the keyboard closed, the footer is pinned below the scrolling area, outside the
            // weighted box.
            if (!imeVisible) ShortNotice(typography)
        }
    }
    if (showNotice) NoticeDialog(typography, onNoticeContinue)
    // Hidden while the notice is showing. If the message is still non-null once showNotice turns
    // false, it appears then.
    if (accountMessage != null && !showNotice) {
        BoundedDialog("LorveZo", typography, onDismissAccountMessage) {
            Label(accountMessage, typography.body)
            ActionButton("Chiudi", typography, onDismissAccountMessage)
        }
    }
    // Any non-null feedback opens a dialog, and dismissing it clears the feedback through
    // dismissFeedback.
    preview.value.feedback?.let { message ->
        PreviewFeedbackDialog(message, typography, { preview.value = preview.value.dismissFeedback() })
    }
}

/**
 * Runs a login-screen action: SignIn, Recover, Terms and Privacy reach their callback when it is
 * given; any other action, or a missing callback, becomes preview feedback.
 */
internal fun runLoginAction(
    controller: SoftwareKeyboardController?,
    onSignIn: ((String, String, Boolean, Boolean) -> Unit)?,
    onRecover: ((String) -> Unit)?,
    onTermsDocument: (() -> Unit)?,
    onPrivacyDocument: (() -> Unit)?,
    password: MutableState<String>,
    email: MutableState<String>,
    preview: MutableState<LoginPreviewState>,
    legalConfirmed: MutableState<Boolean>,
    action: PreviewAction,
) {
    // The keyboard is hidden first for every action, including the preview fallback.
    controller?.hide()
    if (action == PreviewAction.SignIn && onSignIn != null) {
        // The password is copied out and cleared before the callback runs, so the shared state no
        // longer holds it during sign-in. For example, a field holding "abc" passes "abc" to
        // onSignIn and is then shown empty.
        val enteredPassword = password.value
        password.value = ""
        onSignIn(
            email.value,
            enteredPassword,
            preview.value.remainConnected,
            legalConfirmed.value,
        )
    } else if (action == PreviewAction.Recover && onRecover != null) {
        // The password is cleared here even though only the email is passed on.
        password.value = ""
        onRecover(email.value)
    } else if (action == PreviewAction.Terms && onTermsDocument != null) {
        onTermsDocument()
    } else if (action == PreviewAction.Privacy && onPrivacyDocument != null) {
        onPrivacyDocument()
    } else {
        // Reached for any action other than the four above, and for any of the four whose callback
        // is null. For example, SignIn with no onSignIn stores request(SignIn) in the preview
        // state.
        preview.value = preview.value.request(action)
    }
}

@Suppress("ktlint:standard:function-naming")
@Composable
fun ShortNotice(type: LoginTypography) {
    // Shows a fixed disclaimer on an opaque Night background, so it stays readable over the image,
    // whichever of the two placements is used.
    Label(
        "Progetto indipendente. Non ufficiale FC Internazionale Milano.",
        type.metadata.copy(color = LoginColors.Gray, textAlign = TextAlign.Center),
        Modifier
            .fillMaxWidth()
            .background(LoginColors.Night)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("notice-short-footer"),
    )
}

@Suppress("ktlint:standard:function-naming", "LongParameterList")
@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    typography: LoginTypography,
    glyph: OutlineGlyph,
    modifier: Modifier,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    contentType: ContentType,
    placeholder: String = "",
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // The requester is attached to the whole column, so the label is brought into view together
    // with the field.
    val requester = remember { BringIntoViewRequester() }
    var focused by remember { mutableStateOf(false) }
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Keep the focused field visible when the keyboard resizes.
    LaunchedEffect(focused, imeBottom) { if (focused) requester.bringIntoView() }
    Column(
        Modifier.fillMaxWidth().bringIntoViewRequester(requester),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Label(label, typography.small.copy(color = LoginColors.Gray))
        Spacer(Modifier.height(4.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier =
                modifier
                    .onFocusChanged { focused = it.isFocused }
                    .semantics {
                        // The visible label also serves as the accessibility description, and
                        // contentType lets autofill classify the field.
                        contentDescription = label
                        this.contentType = contentType
                    },
            textStyle = typography.body,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(LoginColors.White),
            decorationBox = { inner ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .background(LoginColors.Night.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
                            .border(
                                1.dp,
                                if (focused) LoginColors.Electric else LoginColors.Steel,
                                RoundedCornerShape(12.dp),
                            )
                            .padding(start = 12.dp, end = if (trailingIcon == null) 12.dp else 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon sits at a fixed 20dp regardless of text size.
                    OutlineIcon(glyph = glyph, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) lets the text area take whatever width remains after the icon and
                    // the optional trailing icon.
                    Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                        if (value.isEmpty()) {
                            // The placeholder is drawn only while the value is empty. Its
                            // semantics are cleared, so accessibility services read just the
                            // label.
                            Label(
                                text = placeholder,
                                style = typography.body.copy(color = LoginColors.Gray),
                                modifier = Modifier.clearAndSetSemantics {},
                            )
                        }
                        // The editable text is composed after the placeholder, so it draws over it
                        // in the same box.
                        inner()
                    }
                    // When a trailing icon is present, the row drops its end padding, so the icon
                    // sits flush at the right edge.
                    trailingIcon?.invoke()
                }
            },
        )
    }
}
