/*
 * Renders the account registration form over a cropped background image, inside a column that
 * stays clear of system bars and the keyboard. All form data lives in one RegistrationState held
 * in a MutableState, and each change replaces it with the value returned by a transition such as
 * setTerms, selectDate, blur, submit, clear or dismissFeedback. The picker, account-message and
 * feedback dialogs are declared after the main Box, so they draw above it. leave and submit are
 * extensions on a nullable keyboard controller that hide the keyboard before changing the form,
 * and RegistrationTextField adds focus tracking, blur detection and an error line to LabeledField.
 */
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
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.SoftwareKeyboardController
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
internal fun RegistrationScreen(
    onBack: () -> Unit,
    clock: LocalDateProvider = remember { LocalDateProvider { platformLocalToday() } },
    policy: AgePolicy = AgePolicy.ItalyBeta,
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
    // Holds one FocusRequester per RegistrationField entry, remembered so the same requesters
    // survive recomposition. Because the map is built from every entry, the getValue lookups in
    // submit and the picker callback always find a key.
    val focusRequesters = remember { RegistrationField.entries.associateWith { FocusRequester() } }
    val keyboardController = LocalSoftwareKeyboardController.current
    // The keyboard counts as visible whenever the IME inset has a bottom height above zero. This
    // flag decides which of the two ShortNotice calls below is composed.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // Keyed on legalRevision, so it runs on first composition and again whenever the revision
    // changes. A non-null revision resets terms acceptance to false, which makes the user accept
    // the current terms again. A null revision leaves acceptance untouched.
    LaunchedEffect(legalRevision) {
        if (legalRevision != null) state.value = state.value.setTerms(false)
    }
    // The Unit key registers this once, so the form is cleared when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            state.value = state.value.clear()
        }
    }
    // Falls back to CalendarDate(0, 0, 0) when the clock throws, matching the fallback used in
    // submit.
    fun today(): CalendarDate = runCatching { clock.today() }.getOrDefault(CalendarDate(0, 0, 0))
    // System back is enabled only while the date picker is closed and no feedback dialog is
    // showing.
    NativeRegistrationBackHandler(enabled = pickerOpen.value.not() && state.value.feedback == null, onBack = BackToLoginAction(keyboardController, onBack, pickerOpen, state))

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
            // weight(1f) gives this area whatever height is left after the bottom ShortNotice, if
            // that notice is shown.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The top gap is 18% of the available height, clamped to 24–140dp. For example,
                // 600dp gives 108dp, 100dp gives 18dp and is raised to 24dp, and 1000dp gives
                // 180dp and is capped at 140dp.
                val topGap = (maxHeight * 0.18f).coerceIn(24.dp, 140.dp)
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(modifier = Modifier.height(topGap))
                    // The ticket fills the width but never grows wider than 480dp.
                    TicketShell(modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().testTag("registration-ticket")) {
                        RegistrationFormContent(typography, keyboardController, onBack, focusRequesters, clock, policy, onSubmit, onTermsDocument, onPrivacyDocument, pickerOpen, state)
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    if (imeVisible) ShortNotice(typography)
                }
            }
            if (!imeVisible) ShortNotice(typography)
        }
    }

    // On selection, the date is stored and the BirthDate field is validated at once, as if it had
    // lost focus, using today's date and whether onSubmit exists. The picker then closes and focus
    // moves to Password. Dismissing the picker closes it without changing the date.
    if (pickerOpen.value) {
        NativeBirthDatePicker(
            date = state.value.birthDate,
            onSelected = {
                state.value = state.value.selectDate(it).blur(RegistrationField.BirthDate, today(), policy, onSubmit != null)
                pickerOpen.value = false
                focusRequesters.getValue(RegistrationField.Password).requestFocus()
            },
            onDismiss = { pickerOpen.value = false },
        )
    }

    // This dialog is controlled by the caller. It stays up until the caller clears accountMessage,
    // typically in response to onDismissAccountMessage.
    accountMessage?.let { message ->
        BoundedDialog("LorveZo", typography, onDismissAccountMessage) {
            Label(message, typography.body)
            ActionButton("Chiudi", typography, onDismissAccountMessage)
        }
    }

    // A dismiss request and the Chiudi button both clear feedback through dismissFeedback, which
    // removes this dialog.
    state.value.feedback?.let { feedback ->
        BoundedDialog(feedback.title, typography, { state.value = state.value.dismissFeedback() }) {
            Label(feedback.message, typography.body, modifier = Modifier.testTag("registration-feedback"))
            Spacer(modifier = Modifier.height(24.dp))
            ActionButton("Chiudi", typography, { state.value = state.value.dismissFeedback() }, Modifier.fillMaxWidth().testTag("registration-feedback-close"))
        }
    }
}

/**
 * Leaves the screen: hides the keyboard, closes the picker and clears the form before onBack.
 */
internal fun SoftwareKeyboardController?.leave(
    onBack: () -> Unit,
    pickerOpen: MutableState<Boolean>,
    form: MutableState<RegistrationState>,
) {
    // A null controller simply skips hiding the keyboard. onBack runs last, so the picker is
    // already closed and the form already cleared when navigation happens.
    this?.hide()
    pickerOpen.value = false
    form.value = form.value.clear()
    onBack()
}

/**
 * Validates the form and hands it to onSubmit only if no errors remain. After that, focus moves to
 * the first field that has an error.
 */
internal fun SoftwareKeyboardController?.submit(
    policy: AgePolicy,
    onSubmit: ((RegistrationState) -> Unit)?,
    form: MutableState<RegistrationState>,
    clock: LocalDateProvider,
    focus: Map<RegistrationField, FocusRequester>,
) {
    this?.hide()
    // A throwing clock does not break the submit. Validation then compares against
    // CalendarDate(0, 0, 0).
    val today = runCatching { clock.today() }.getOrDefault(CalendarDate(0, 0, 0))
    // The last argument tells the state's submit whether an onSubmit handler exists.
    form.value = form.value.submit(today, policy, onSubmit != null)
    if (form.value.errors.isEmpty() && onSubmit != null) {
        // The submitted value carries feedback = null, while the form held in state keeps whatever
        // feedback submit produced.
        onSubmit(form.value.copy(feedback = null))
    }
    // The first error follows the iteration order of the errors map. With no errors, focus is left
    // where it is.
    val firstError = form.value.errors.keys.firstOrNull()
    if (firstError != null) focus.getValue(firstError).requestFocus()
}

/**
 * Wraps LabeledField for one RegistrationField. It registers the field's FocusRequester, reports
 * blur, exposes the field's error to accessibility and shows it below the input.
 */
@Composable
internal fun RegistrationTextField(
    label: String,
    field: RegistrationField,
    text: String,
    typography: LoginTypography,
    glyph: OutlineGlyph,
    focusRequesters: Map<RegistrationField, FocusRequester>,
    errors: Map<RegistrationField, String>,
    onEdit: (String) -> Unit,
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
            onValueChange = onEdit,
            typography = typography,
            glyph = glyph,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequesters.getValue(field))
                .onFocusChanged { focusState ->
                    if (focused.value && focusState.isFocused.not()) onBlur()
                    // The stored flag is updated only after the check above. Updating it first
                    // would erase the earlier focused state, so the blur could never be detected.
                    focused.value = focusState.isFocused
                }
                .testTag("registration-${field.name.lowercase()}")
                .semantics { errors[field]?.let { error(it) } },
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = keyboardType, imeAction = if (field == RegistrationField.Password) ImeAction.Done else ImeAction.Next),
            keyboardActions = KeyboardActions(onDone = { onNext() }, onNext = { onNext() }),
            contentType = contentType,
            visualTransformation = visualTransformation,
            trailingIcon = trailing,
        )
        FieldError(field, errors[field], typography)
    }
}

@Composable
internal fun FieldError(field: RegistrationField, message: String?, typography: LoginTypography) {
    if (message != null) {
        Spacer(modifier = Modifier.height(4.dp))
        // A polite live region lets screen readers announce a new error without interrupting what
        // they are reading.
        Label(message, typography.small.copy(color = Color(0xFFFF5A5F)), modifier = Modifier.testTag("registration-error-${field.name.lowercase()}").semantics { liveRegion = LiveRegionMode.Polite })
    }
}
