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
    // This holds the preview-only toggles (remain connected, password visibility) and any pending
    // feedback message. Each change goes through request() so one value stays the source for the
    // checkbox, the toggle semantics and the feedback dialog.
    val preview = remember { mutableStateOf(LoginPreviewState()) }
    val email = remember { mutableStateOf("") }
    val legalConfirmed = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    // Clear the password when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { password.value = "" } }
    val requester = remember { FocusRequester() }
    val controller = LocalSoftwareKeyboardController.current
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // A bottom IME inset above zero is taken to mean the keyboard is showing. Because it is read
    // during composition, the screen recomposes each time the keyboard opens or closes, and the
    // footer moves (see the ShortNotice calls below).
    val runLoginAction = { action: PreviewAction ->
        controller?.hide()
        if (action == PreviewAction.SignIn && onSignIn != null) {
            // The password is copied first and the field is cleared before onSignIn runs. The
            // field is empty after a sign-in attempt even if the callback throws or never returns
            // to this screen.
            val enteredPassword = password.value
            password.value = ""
            onSignIn(
                email.value,
                enteredPassword,
                preview.value.remainConnected,
                legalConfirmed.value,
            )
        } else if (action == PreviewAction.Recover && onRecover != null) {
            // Recovery only needs the email. The typed password is dropped here so it does not
            // stay in the field after leaving for recovery.
            password.value = ""
            onRecover(email.value)
        } else if (action == PreviewAction.Terms && onTermsDocument != null) {
            onTermsDocument()
        } else if (action == PreviewAction.Privacy && onPrivacyDocument != null) {
            onPrivacyDocument()
        } else {
            // This branch also runs when an action's callback is null, such as SignIn with no
            // onSignIn. The preview state then handles the request itself.
            preview.value = preview.value.request(action)
        }
    }
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(LoginColors.Night)
                .testTag("login-screen")
                .semantics { paneTitle = "Accedi" },
    ) {
        // The background is decorative, so it has no content description, and Crop fills the
        // screen without letterboxing.
        Image(
            painter = painterResource(Res.drawable.cp02_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .imePadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The weight makes this area take whatever height the pinned footer leaves. That gives
            // maxHeight a finite value to size the top spacer from.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // The top gap is 18% of the available height, clamped to 24–140 dp. At 600 dp it
                // is 108 dp. At 100 dp, 18 dp becomes 24 dp. At 1000 dp, 180 dp becomes 140 dp.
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
                    // The ticket is capped at 480 dp wide, so on tablets and landscape it stays a
                    // card instead of stretching edge to edge.
                    TicketShell(
                        modifier =
                            Modifier
                                .widthIn(max = 480.dp)
                                .fillMaxWidth()
                                .testTag("login-ticket"),
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Label(
                                text = "ACCEDI",
                                style =
                                    typography.body.copy(
                                        color = LoginColors.Electric,
                                        fontWeight = FontWeight.Black,
                                        letterSpacing = 3.sp,
                                    ),
                                modifier = Modifier.testTag("login-header"),
                            )
                            Spacer(Modifier.height(4.dp))
                            Label(
                                text = "Accedi per usare le funzioni disponibili nella preview.",
                                style = typography.small.copy(color = LoginColors.Gray, textAlign = TextAlign.Center),
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("login-entry-context"),
                            )
                            Spacer(Modifier.height(10.dp))
                            LoopingAnimation(
                                frames = loginStadiumMotionFixture,
                                contentDescription = "Previsualizzazione dello stadio LorveZo in 2D.",
                                typography = typography,
                                modifier = Modifier.height(156.dp),
                                testTag = "login-stadium-motion",
                            )
                            Spacer(Modifier.height(10.dp))
                            LabeledField(
                                label = "Email",
                                value = email.value,
                                onChange = { email.value = it },
                                type = typography,
                                glyph = OutlineGlyph.Mail,
                                keyboardOptions =
                                    KeyboardOptions(
                                        keyboardType = KeyboardType.Email,
                                        imeAction = ImeAction.Next,
                                        capitalization = KeyboardCapitalization.None,
                                        autoCorrectEnabled = false,
                                    ),
                                keyboardActions =
                                    KeyboardActions(
                                        onNext = { requester.requestFocus() },
                                    ),
                                autofill = ContentType.EmailAddress,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .testTag("login-email-field"),
                            )
                            Spacer(Modifier.height(10.dp))
                            LabeledField(
                                label = "Password",
                                value = password.value,
                                onChange = { password.value = it },
                                type = typography,
                                glyph = OutlineGlyph.Lock,
                                keyboardOptions =
                                    KeyboardOptions(
                                        keyboardType = KeyboardType.Password,
                                        imeAction = ImeAction.Done,
                                        autoCorrectEnabled = false,
                                    ),
                                keyboardActions =
                                    KeyboardActions(
                                        onDone = { runLoginAction(PreviewAction.SignIn) },
                                    ),
                                autofill = ContentType.Password,
                                visualTransformation = PasswordVisualTransformation(),
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .focusRequester(requester)
                                        .testTag("login-password-field"),
                                trailing = {
                                    Button(
                                        onClick = {
                                            preview.value =
                                                preview.value.request(PreviewAction.Visibility)
                                        },
                                        modifier =
                                            Modifier
                                                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                                                .semantics {
                                                    // The description names the action the button will
                                                    // take, so it flips with the current visibility
                                                    // state.
                                                    contentDescription =
                                                        if (preview.value.showSecret) {
                                                            "Nascondi password"
                                                        } else {
                                                            "Mostra password"
                                                        }
                                                    // Exposing the button as a switch with an on/off
                                                    // state lets screen readers announce the visibility
                                                    // toggle as a toggle, not a plain button.
                                                    role = Role.Switch
                                                    stateDescription = if (preview.value.showSecret) "acceso" else "spento"
                                                    toggleableState =
                                                        if (preview.value.showSecret) {
                                                            ToggleableState.On
                                                        } else {
                                                            ToggleableState.Off
                                                        }
                                                },
                                        shape = RoundedCornerShape(10.dp),
                                        colors =
                                            ButtonDefaults.buttonColors(
                                                containerColor = Color.Transparent,
                                                contentColor = LoginColors.Electric,
                                                disabledContainerColor = Color.Transparent,
                                                disabledContentColor = LoginColors.Gray,
                                            ),
                                        contentPadding = PaddingValues(0.dp),
                                    ) {
                                        OutlineIcon(glyph = OutlineGlyph.Eye, modifier = Modifier.size(20.dp))
                                    }
                                },
                            )
                            Spacer(Modifier.height(8.dp))
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(
                                    checked = preview.value.remainConnected,
                                    onCheckedChange = {
                                        preview.value =
                                            preview.value.request(PreviewAction.Remain)
                                    },
                                    colors =
                                        CheckboxDefaults.colors(
                                            checkedColor = LoginColors.Electric,
                                            uncheckedColor = LoginColors.Steel,
                                            checkmarkColor = LoginColors.Night,
                                        ),
                                    modifier =
                                        Modifier.semantics {
                                            stateDescription =
                                                if (preview.value.remainConnected) "attivo" else "non attivo"
                                        },
                                )
                                Spacer(Modifier.width(8.dp))
                                Label(
                                    "Resta connesso",
                                    typography.body.copy(color = LoginColors.Gray),
                                    Modifier.weight(1f),
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(
                                    checked = legalConfirmed.value,
                                    onCheckedChange = { legalConfirmed.value = it },
                                    colors =
                                        CheckboxDefaults.colors(
                                            checkedColor = LoginColors.Electric,
                                            uncheckedColor = LoginColors.Steel,
                                            checkmarkColor = LoginColors.Night,
                                        ),
                                    modifier =
                                        Modifier
                                            .minimumInteractiveComponentSize()
                                            .semantics {
                                                stateDescription =
                                                    if (legalConfirmed.value) "confermato" else "da confermare"
                                                // The label text is a sibling node, not the
                                                // checkbox's own content. It is repeated here so
                                                // focusing the checkbox reads out what is being
                                                // confirmed.
                                                contentDescription =
                                                    "Confermo di avere almeno 16 anni e di usare questo tool in modo responsabile"
                                            },
                                )
                                Spacer(Modifier.width(8.dp))
                                Label(
                                    "Confermo di avere almeno 16 anni e di usare questo tool in modo responsabile",
                                    typography.small.copy(color = LoginColors.Gray),
                                    Modifier.weight(1f),
                                )
                            }
                            Spacer(Modifier.height(4.dp))
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Button(onClick = {
                                    controller?.hide()
                                    runLoginAction(PreviewAction.Recover)
                                }, colors = ghostButtons()) { Label("Recupera", typography.small) }
                                Button(onClick = {
                                    controller?.hide()
                                    onRegister()
                                }, colors = ghostButtons()) {
                                    Label("Scopri come accedere davvero", typography.small)
                                }
                            }
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlineIcon(
                                    glyph = OutlineGlyph.Shield,
                                    color = LoginColors.Gray,
                                    modifier = Modifier.size(13.dp),
                                )
                                Spacer(Modifier.width(4.dp))
                                Label(
                                    "Nessuna sincronizzazione cloud",
                                    typography.metadata.copy(color = LoginColors.Gray),
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Label(
                                "Preview sviluppo: le credenziali non equivalgono ancora a registrazioni globali o sincronizzazione cloud reale.",
                                typography.metadata.copy(color = LoginColors.Gray),
                                Modifier.fillMaxWidth(),
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                    // While the keyboard is up, the footer scrolls with the form instead of taking
                    // fixed space between the form and the keyboard.
                    if (imeVisible) ShortNotice(typography)
                }
            }
            // With no keyboard the footer is pinned below the scroll area. Exactly one of the two
            // ShortNotice calls shows at a time.
            if (!imeVisible) ShortNotice(typography)
        }
    }
    if (showNotice) NoticeDialog(typography, onNoticeContinue)
    // The account message waits while the notice dialog is open. If it is still non-null after the
    // notice is dismissed, it appears then, so two dialogs never stack.
    if (accountMessage != null && !showNotice) {
        BoundedDialog("LorveZo", typography, onDismissAccountMessage) {
            Label(accountMessage, typography.body)
            ActionButton("Chiudi", typography, onDismissAccountMessage)
        }
    }
    // Feedback from preview-only actions is shown until dismissed. Dismissal goes through
    // dismissFeedback() so the rest of the preview state is kept.
    preview.value.feedback?.let { message ->
        PreviewFeedbackDialog(message, typography, { preview.value = preview.value.dismissFeedback() })
    }
}

@Suppress("ktlint:standard:function-naming")
@Composable
fun ShortNotice(type: LoginTypography) {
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

/**
 * This is a single-line text field with a label, a leading glyph and an optional trailing slot.
 * The field reports focus so the border can highlight and the field can scroll into view above the
 * keyboard.
 */
@Suppress("ktlint:standard:function-naming", "LongParameterList")
@Composable
fun LabeledField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    type: LoginTypography,
    glyph: OutlineGlyph,
    modifier: Modifier,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    autofill: ContentType,
    placeholder: String = "",
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    val requester = remember { BringIntoViewRequester() }
    var focused by remember { mutableStateOf(false) }
    // The IME inset is read here so the effect below is re-keyed as the keyboard height changes,
    // not only when it first appears.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Keep the focused field visible when the keyboard resizes.
    LaunchedEffect(focused, imeBottom) { if (focused) requester.bringIntoView() }
    Column(
        Modifier.fillMaxWidth().bringIntoViewRequester(requester),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Label(label, type.small.copy(color = LoginColors.Gray))
        Spacer(Modifier.height(4.dp))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier =
                modifier
                    .onFocusChanged { focused = it.isFocused }
                    .semantics {
                        // The label is also a separate text node, so it is set as the field's
                        // description to name the input when it is focused.
                        contentDescription = label
                        // The content type lets autofill services offer saved emails and passwords
                        // for the matching field.
                        contentType = autofill
                    },
            textStyle = type.body,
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
                            .padding(start = 12.dp, end = if (trailing == null) 12.dp else 0.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    OutlineIcon(glyph = glyph, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    Box(Modifier.weight(1f).padding(vertical = 12.dp)) {
                        // The placeholder is drawn under the input only while the value is empty.
                        // With the default empty placeholder it draws nothing visible.
                        if (value.isEmpty()) {
                            Label(
                                text = placeholder,
                                style = type.body.copy(color = LoginColors.Gray),
                                modifier = Modifier.clearAndSetSemantics {},
                            )
                        }
                        // The inner text field is drawn after the placeholder so it sits on top
                        // and the cursor shows over the hint.
                        inner()
                    }
                    trailing?.invoke()
                }
            },
        )
    }
}
