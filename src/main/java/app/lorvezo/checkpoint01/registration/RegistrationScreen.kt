package app.lorvezo.checkpoint01.registration

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import app.lorvezo.checkpoint01.login.ActionButton
import app.lorvezo.checkpoint01.login.BoundedDialog
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LabeledField
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.LoginTypography
import app.lorvezo.checkpoint01.login.OutlineGlyph
import app.lorvezo.checkpoint01.login.ShortNotice
import app.lorvezo.checkpoint01.login.TicketShell
import app.lorvezo.checkpoint01.login.loginTypography
import app.lorvezo.checkpoint01.resources.Res
import app.lorvezo.checkpoint01.resources.cp02_background

/** Account registration screen, built on the login ticket components. */
@Composable
fun RegistrationScreen(
    onBack: () -> Unit,
    clock: LocalDateProvider = remember { LocalDateProvider { platformLocalToday() } },
    policy: AgePolicy = AgePolicy.italyBeta,
    onSubmit: ((RegistrationState) -> Unit)? = null,
    accountMessage: String? = null,
    onDismissAccountMessage: () -> Unit = {},
    onTermsDocument: (() -> Unit)? = null,
    onPrivacyDocument: (() -> Unit)? = null,
    legalRevision: String? = null,
) {
    val typography = loginTypography()
    val state = remember { mutableStateOf(RegistrationState()) }
    val pickerOpen = remember { mutableStateOf(false) }
    // There is one requester for every RegistrationField entry, so getValue on any field finds a
    // requester.
    val focusRequesters = remember { RegistrationField.entries.associateWith { FocusRequester() } }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The keyboard counts as visible while the IME inset has a non-zero bottom.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    LaunchedEffect(legalRevision) {
        // The effect runs on first composition and again whenever legalRevision changes. Any
        // non-null revision resets consent, so the user must accept again. A null revision leaves
        // consent as it is.
        if (legalRevision != null) state.value = state.value.setTerms(false)
    }
    DisposableEffect(Unit) {
        onDispose {
            // The state is cleared whenever the screen leaves composition, by any route, not only
            // through leave().
            state.value = state.value.clear()
        }
    }
    // A throwing clock does not break composition. Validation then compares against
    // CalendarDate(0, 0, 0).
    fun today(): CalendarDate = runCatching { clock.today() }.getOrDefault(CalendarDate(0, 0, 0))
    fun leave() {
        keyboardController?.hide()
        pickerOpen.value = false
        // The picker is closed and the form is cleared before control returns to the caller.
        state.value = state.value.clear()
        onBack()
    }
    fun submit() {
        keyboardController?.hide()
        // Whether onSubmit is present is passed into validation, so the outcome can differ when no
        // handler is supplied.
        state.value = state.value.submit(today(), policy, onSubmit != null)
        if (state.value.errors.isEmpty() && onSubmit != null) {
            val submitted = state.value.copy(feedback = null)
            // The snapshot is taken before this reset, so onSubmit receives the earlier
            // submittedTermsRevision and no feedback, while the screen's state keeps the reset
            // value.
            state.value = state.value.copy(submittedTermsRevision = "")
            onSubmit(submitted)
        }
        // This runs after both a failed and a successful submit. Focus moves to the field of the
        // first key in the errors map's iteration order, and nothing moves when the map is empty.
        val firstError = state.value.errors.keys.firstOrNull()
        if (firstError != null) focusRequesters.getValue(firstError).requestFocus()
    }
    // System back leaves the screen only while neither the date picker nor a feedback dialog is
    // open.
    NativeRegistrationBackHandler(enabled = pickerOpen.value.not() && state.value.feedback == null, onBack = ::leave)

    Box(modifier = Modifier.fillMaxSize().background(LoginColors.night).testTag("registration-screen").semantics { paneTitle = "Registrati" }) {
        Image(
            painter = painterResource(Res.drawable.cp02_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding(),
        ) {
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The gap is 18% of the available height, kept within 24..140 dp. For example, 600
                // dp gives 108 dp, 100 dp gives 24 dp and 1000 dp gives 140 dp.
                val topGap = (maxHeight * 0.18f).coerceIn(24.dp, 140.dp)
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.height(topGap))
                    TicketShell(modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().testTag("registration-ticket")) {
                        Label("Registrati", typography.section)
                        Spacer(modifier = Modifier.height(24.dp))
                        RegistrationTextField("EMAIL", RegistrationField.Email, state.value.email, typography, OutlineGlyphs.email, focusRequesters, state.value.errors, { state.value = state.value.edit(RegistrationField.Email, it) }, { state.value = state.value.blur(RegistrationField.Email, today(), policy, onSubmit != null) }, ContentType.EmailAddress, KeyboardType.Email, { state.value = state.value.blur(RegistrationField.Email, today(), policy, onSubmit != null); focusRequesters.getValue(RegistrationField.BirthDate).requestFocus() })
                        Spacer(modifier = Modifier.height(14.dp))
                        // The birth date can only be set through the picker. Typed input is
                        // ignored, and both the IME action and EDIT open the picker.
                        RegistrationTextField("DATA DI NASCITA", RegistrationField.BirthDate, state.value.birthDate?.displayEtaEs.orEmpty(), typography, OutlineGlyphs.calendar, focusRequesters, state.value.errors, {}, { state.value = state.value.blur(RegistrationField.BirthDate, today(), policy, onSubmit != null) }, ContentType.Other, KeyboardType.Text, { pickerOpen.value = true }, trailing = { ShellButton("EDIT", "Seleziona la data di nascita", typography, { pickerOpen.value = true }) })
                        Spacer(modifier = Modifier.height(14.dp))
                        RegistrationTextField("PASSWORD", RegistrationField.Password, state.value.password, typography, OutlineGlyphs.lock, focusRequesters, state.value.errors, { state.value = state.value.edit(RegistrationField.Password, it) }, { state.value = state.value.blur(RegistrationField.Password, today(), policy, onSubmit != null) }, ContentType.NewPassword, KeyboardType.Password, ::submit, PasswordVisualTransformation(), trailing = { ShellButton(if (state.value.revealPassword) "HIDE" else "SHOW", if (state.value.revealPassword) "Nascondi password" else "Mostra password", typography, { state.value = state.value.toggleReveal() }) })
                        Spacer(modifier = Modifier.height(10.dp))
                        Label("Utilizza almeno 8 caratteri.", typography.body.copy(color = Color(0xFFB3BFC9)), modifier = Modifier.fillMaxWidth())
                        RegistrationTextField("CONFERMA PASSWORD", RegistrationField.PasswordConfirm, state.value.passwordConfirm, typography, OutlineGlyphs.lock, focusRequesters, state.value.errors, { state.value = state.value.edit(RegistrationField.PasswordConfirm, it) }, { state.value = state.value.blur(RegistrationField.PasswordConfirm, today(), policy, onSubmit != null) }, ContentType.NewPassword, KeyboardType.Password, ::submit, PasswordVisualTransformation(), trailing = { ShellButton(if (state.value.revealPassword) "HIDE" else "SHOW", if (state.value.revealPassword) "Nascondi conferma" else "Mostra conferma", typography, { state.value = state.value.toggleReveal() }) })
                        Spacer(modifier = Modifier.height(20.dp))
                        TermsPrivacyConsent(
                            accepted = state.value.termsAccepted,
                            currentOrigin = state.value.termsAcceptedOrigin,
                            error = state.value.errors[RegistrationField.Terms],
                            typography = typography,
                            onAcceptedChange = { on ->
                                state.value = state.value.setTerms(on)
                                if (state.value.errors.containsKey(RegistrationField.Terms)) {
                                    // This calls the state's own validation, not the local
                                    // submit(). It refreshes a Terms error that is already shown,
                                    // without hiding the keyboard or calling onSubmit.
                                    state.value = state.value.submit(today(), policy, onSubmit != null)
                                }
                            },
                            onTerms = onTermsDocument,
                            onPrivacy = onPrivacyDocument,
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        ActionButton("CONTINUA", typography, ::submit, Modifier.fillMaxWidth().testTag("registration-submit"), state.value.submitting)
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    // While the keyboard is up, the notice scrolls with the form instead of taking
                    // fixed space above the keyboard. Exactly one of the two placements is shown.
                    if (imeVisible) ShortNotice(typography)
                }
            }
            // While the keyboard is hidden, the notice is pinned below the scrolling area.
            if (!imeVisible) ShortNotice(typography)
        }
    }

    if (pickerOpen.value) {
        NativeBirthDatePicker(
            initialDate = state.value.birthDate,
            onDateSelected = {
                state.value = state.value.selectDate(it).blur(RegistrationField.BirthDate, today(), policy, onSubmit != null)
                pickerOpen.value = false
                focusRequesters.getValue(RegistrationField.Password).requestFocus()
            },
            onDismiss = { pickerOpen.value = false },
        )
    }

    accountMessage?.let { message ->
        BoundedDialog("LorveZo", typography, onDismissAccountMessage) {
            Label(message, typography.body)
            ActionButton("Chiudi", typography, onDismissAccountMessage)
        }
    }

    state.value.feedback?.let { feedback ->
        BoundedDialog(feedback.title, typography, { state.value = state.value.dismissFeedback() }) {
            Label(feedback.message, typography.body, modifier = Modifier.testTag("registration-feedback"))
            Spacer(modifier = Modifier.height(24.dp))
            ActionButton("Chiudi", typography, { state.value = state.value.dismissFeedback() }, Modifier.fillMaxWidth().testTag("registration-feedback-close"))
        }
    }
}

@Composable
private fun RegistrationTextField(
    label: String,
    field: RegistrationField,
    text: String,
    typography: LoginTypography,
    icon: OutlineGlyph,
    requesters: Map<RegistrationField, FocusRequester>,
    errors: Map<RegistrationField, String>,
    onChange: (String) -> Unit,
    onBlur: () -> Unit,
    contentType: ContentType,
    keyboardType: KeyboardType,
    onNext: () -> Unit,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: @Composable (() -> Unit)? = null,
) {
    // onBlur runs only when a field that had focus loses it.
    val focused = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        LabeledField(
            label = label,
            value = text,
            onValueChange = onChange,
            typography = typography,
            leadingGlyph = icon,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requesters.getValue(field))
                .onFocusChanged { focusState ->
                    if (focused.value && focusState.isFocused.not()) onBlur()
                    // The flag is updated after the check, so the check compares against the
                    // previous focus state.
                    focused.value = focusState.isFocused
                }
                .testTag("registration-${field.name.lowercase()}")
                .semantics { errors[field]?.let { error(it) } },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType, imeAction = if (field == RegistrationField.Password) ImeAction.Done else ImeAction.Next),
            keyboardActions = KeyboardActions(onDone = { onNext() }, onNext = { onNext() }),
            contentType = contentType,
            visualTransformation = visualTransformation,
            trailingAction = trailing,
        )
        FieldError(field, errors[field], typography)
    }
}

@Composable
private fun FieldError(field: RegistrationField, message: String?, typography: LoginTypography) {
    if (message != null) {
        Spacer(modifier = Modifier.height(4.dp))
        // A polite live region lets screen readers announce a new error without interrupting
        // current speech.
        Label(message, typography.small.copy(color = Color(0xFFFF5A5F)), modifier = Modifier.testTag("registration-error-${field.name.lowercase()}").semantics { liveRegion = LiveRegionMode.Polite })
    }
}
