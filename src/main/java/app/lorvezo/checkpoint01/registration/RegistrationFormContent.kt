/*
 * Draws the registration form inside a parent Column: a heading, a back link, four text fields, a
 * birth date box, password notes, a terms checkbox, legal links and a submit button. All form data
 * lives in the caller-owned `form` state. Each control reads its value and errors from it and
 * writes back a new RegistrationState through edit, blur, setTerms, showFeedback or copy. Focus
 * moves through the `focus` map keyed by RegistrationField, which must hold every key read with
 * getValue or composition throws. Whether `onSubmit` is null changes the blur flag and picks
 * between preview and service notice texts.
 */
package app.lorvezo.checkpoint01.registration

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.autofill.ContentType
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.lorvezo.checkpoint01.login.ActionButton
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LegalLink
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.LoginTypography
import app.lorvezo.checkpoint01.login.OutlineGlyph
import app.lorvezo.checkpoint01.login.OutlineIcon
import app.lorvezo.checkpoint01.login.focusOutline

/**
 * Defined on ColumnScope so the caller's Column stacks these children. `form` and `pickerOpen` are
 * written directly, so every change is visible to the caller. `clock` and `policy` are used only
 * in blur calls and in SubmitAction. `onSubmit` is both the submit target and the switch between
 * preview and service texts.
 */
@Composable
internal fun ColumnScope.RegistrationFormContent(
    typography: LoginTypography,
    keyboard: SoftwareKeyboardController?,
    onBack: () -> Unit,
    focus: Map<RegistrationField, FocusRequester>,
    clock: LocalDateProvider,
    policy: AgePolicy,
    onSubmit: ((RegistrationState) -> Unit)?,
    onTermsDocument: (() -> Unit)?,
    onPrivacyDocument: (() -> Unit)?,
    pickerOpen: MutableState<Boolean>,
    form: MutableState<RegistrationState>,
) {
    // Built as an annotated string so the second word takes the electric colour while the first
    // keeps the heading style's colour.
    BasicText(
        text = buildAnnotatedString {
            append("Inter")
            withStyle(SpanStyle(color = LoginColors.electric)) { append("Club") }
        },
        style = typography.heading.copy(fontSize = 32.sp, lineHeight = 36.sp),
    )
    Spacer(Modifier.height(6.dp))
    Label("La tua passione, sempre con te.", typography.small.copy(color = LoginColors.gray, textAlign = TextAlign.Center))
    Spacer(Modifier.height(24.dp))
    // The heading() semantics mark this label as a heading, so screen readers can jump straight to
    // it.
    Label(
        "Registrati",
        typography.heading,
        Modifier.semantics { heading() },
    )
    // The back click is a BackToLoginAction built from the keyboard, callback, picker flag and
    // form state. The test tag lets UI tests find it.
    LegalLink(
        "Torna ad Accedi",
        typography,
        BackToLoginAction(keyboard, onBack, pickerOpen, form),
        Modifier.testTag("registration-back"),
    )

    // Every text field follows the same pattern. onEdit replaces the state with edit(field, text),
    // and onBlur replaces it with blur(field, today, policy, onSubmit != null), so the last blur
    // argument is true only when a submit handler exists. onNext moves focus in the order
    // FirstName, LastName, Email, BirthDate.
    RegistrationTextField(
        label = "Nome",
        field = RegistrationField.FirstName,
        text = form.value.firstName,
        typography = typography,
        glyph = OutlineGlyph.Person,
        focusRequesters = focus,
        errors = form.value.errors,
        onEdit = { form.value = form.value.edit(RegistrationField.FirstName, it) },
        onBlur = { form.value = form.value.blur(RegistrationField.FirstName, clock.today(), policy, onSubmit != null) },
        contentType = ContentType.PersonFirstName,
        keyboardType = KeyboardType.Text,
        onNext = { focus.getValue(RegistrationField.LastName).requestFocus() },
    )
    Spacer(Modifier.height(12.dp))
    RegistrationTextField(
        label = "Cognome",
        field = RegistrationField.LastName,
        text = form.value.lastName,
        typography = typography,
        glyph = OutlineGlyph.Person,
        focusRequesters = focus,
        errors = form.value.errors,
        onEdit = { form.value = form.value.edit(RegistrationField.LastName, it) },
        onBlur = { form.value = form.value.blur(RegistrationField.LastName, clock.today(), policy, onSubmit != null) },
        contentType = ContentType.PersonLastName,
        keyboardType = KeyboardType.Text,
        onNext = { focus.getValue(RegistrationField.Email).requestFocus() },
    )
    Spacer(Modifier.height(12.dp))
    // Unlike the fields above, onNext here first hides the keyboard, because the next target is
    // the birth date box, which takes no typing.
    RegistrationTextField(
        label = "Email",
        field = RegistrationField.Email,
        text = form.value.email,
        typography = typography,
        glyph = OutlineGlyph.Email,
        focusRequesters = focus,
        errors = form.value.errors,
        onEdit = { form.value = form.value.edit(RegistrationField.Email, it) },
        onBlur = { form.value = form.value.blur(RegistrationField.Email, clock.today(), policy, onSubmit != null) },
        contentType = ContentType.EmailAddress,
        keyboardType = KeyboardType.Email,
        onNext = {
            keyboard?.hide()
            focus.getValue(RegistrationField.BirthDate).requestFocus()
        },
    )
    Spacer(Modifier.height(12.dp))

    // Read once per composition, so the semantics error and the FieldError below show the same
    // message.
    val birthDateError = form.value.errors[RegistrationField.BirthDate]
    val birthDateRequester = remember { BringIntoViewRequester() }
    // Set by onFocusChanged on the box. Because it keys the effect below, the effect restarts on
    // every focus change but scrolls only when the value becomes true.
    var birthDateFocused by remember { mutableStateOf(false) }
    // Scroll the birth date field into view once it gains focus.
    LaunchedEffect(birthDateFocused) {
        if (birthDateFocused) {
            birthDateRequester.bringIntoView()
        }
    }
    // The requester sits on the whole Column, so the scroll reveals the label, the box and the
    // error text together, not just the box.
    Column(
        Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(birthDateRequester),
    ) {
        Label("Data di nascita", typography.small.copy(color = LoginColors.gray))
        Spacer(Modifier.height(4.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .background(LoginColors.night.copy(alpha = .8f), RoundedCornerShape(12.dp))
                .border(1.dp, LoginColors.steel, RoundedCornerShape(12.dp))
                .focusRequester(focus.getValue(RegistrationField.BirthDate))
                .focusOutline()
                .onFocusChanged { birthDateFocused = it.isFocused }
                .testTag("registration-birthdate")
                .semantics {
                    contentDescription = "Data di nascita"
                    // Screen readers hear the chosen date from display(), or the "not selected"
                    // text when birthDate is null. The error semantics are added only when a
                    // message exists.
                    stateDescription = form.value.birthDate?.display() ?: "Non selezionata"
                    if (birthDateError != null) error(birthDateError)
                }
                .clickable(role = Role.Button) {
                    // Clicking only hides any open keyboard and raises pickerOpen. No date is
                    // written here; the box shows whatever birthDate later holds in form.
                    keyboard?.hide()
                    pickerOpen.value = true
                }
                .padding(12.dp),
        ) {
            Label(form.value.birthDate?.display() ?: "Seleziona la data", typography.body)
        }
        FieldError(RegistrationField.BirthDate, birthDateError, typography)
    }

    Spacer(Modifier.height(12.dp))
    // Pressing the keyboard action on this last text field runs SubmitAction, the same action as
    // the button. The text stays masked by PasswordVisualTransformation unless passwordVisible is
    // true.
    RegistrationTextField(
        label = "Password",
        field = RegistrationField.Password,
        text = form.value.password,
        typography = typography,
        glyph = OutlineGlyph.Lock,
        focusRequesters = focus,
        errors = form.value.errors,
        onEdit = { form.value = form.value.edit(RegistrationField.Password, it) },
        onBlur = { form.value = form.value.blur(RegistrationField.Password, clock.today(), policy, onSubmit != null) },
        contentType = ContentType.NewPassword,
        keyboardType = KeyboardType.Password,
        onNext = SubmitAction(keyboard, policy, onSubmit, form, clock, focus),
        visualTransformation = if (form.value.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
        trailing = {
            val description = if (form.value.passwordVisible) "Nascondi password" else "Mostra password"
            IconButton(
                onClick = { form.value = form.value.copy(passwordVisible = !form.value.passwordVisible) },
                modifier = Modifier
                    .testTag("registration-password-visibility")
                    .semantics {
                        // The eye icon looks the same in both states, so this description and the
                        // state description below are the only signals of visibility. Both are
                        // derived from passwordVisible, which the click toggles through copy.
                        contentDescription = description
                        stateDescription = if (form.value.passwordVisible) "Visibile" else "Nascosta"
                    },
            ) {
                OutlineIcon(OutlineGlyph.Eye, Modifier.size(20.dp), LoginColors.electric)
            }
        },
    )
    Spacer(Modifier.height(8.dp))
    // With no submit handler the note says only a non-empty password is required; otherwise it
    // says the authentication service checks the rules.
    Label(
        text = if (onSubmit == null) {
            "Anteprima: è richiesta solo una password non vuota. La policy Auth definitiva non è ancora disponibile."
        } else {
            "I requisiti della password devono essere verificati dal servizio di autenticazione."
        },
        style = typography.small.copy(color = LoginColors.gray),
    )

    Spacer(Modifier.height(16.dp))
    // The whole row, label included, is one toggleable with the Checkbox role, and a toggle writes
    // setTerms(newValue) into form. The Terms requester from the shared map is attached here, so
    // any focus request for that key lands on this row.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .focusRequester(focus.getValue(RegistrationField.Terms))
            .focusOutline()
            .testTag("registration-terms-checkbox")
            .semantics {
                // Read inside the semantics lambda straight from form.value, so it reflects the
                // state current when semantics are built.
                val termsError = form.value.errors[RegistrationField.Terms]
                if (termsError != null) error(termsError)
            }
            .toggleable(
                value = form.value.termsChecked,
                role = Role.Checkbox,
                onValueChange = { form.value = form.value.setTerms(it) },
            )
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Drawing only: it is filled electric and shows a check when termsChecked is true, and has
        // a night fill otherwise. Toggling is handled by the Row's toggleable.
        Box(
            Modifier
                .size(20.dp)
                .background(if (form.value.termsChecked) LoginColors.electric else LoginColors.night, RoundedCornerShape(4.dp))
                .border(1.dp, LoginColors.electric, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (form.value.termsChecked) OutlineIcon(OutlineGlyph.Check, Modifier.size(16.dp))
        }
        Spacer(Modifier.width(8.dp))
        Label("Accetto i Termini e le condizioni d’uso", typography.small, Modifier.weight(1f))
    }
    FieldError(RegistrationField.Terms, form.value.errors[RegistrationField.Terms], typography)
    // Without a terms document callback, the click stores a Terms feedback in form through
    // showFeedback, so the link still responds.
    LegalLink(
        "Termini e condizioni d’uso",
        typography,
        onClick = {
            if (onTermsDocument != null) onTermsDocument() else form.value = form.value.showFeedback(RegistrationFeedback.Terms)
        },
        modifier = Modifier.testTag("registration-terms-link"),
    )
    // The preview text describes data kept only in memory; the other text names the approved
    // documents required before continuing.
    Label(
        text = if (onSubmit == null) {
            "Informativa breve — anteprima CP03: i dati restano in memoria su questo dispositivo e vengono scartati quando esci. Nessun dato viene inviato. I documenti legali definitivi non sono ancora disponibili."
        } else {
            "Prima di proseguire devono essere disponibili i Termini e l’informativa approvati."
        },
        style = typography.small.copy(color = LoginColors.gray),
    )
    // Same fallback as the terms link, with the Privacy feedback used when onPrivacyDocument is
    // null.
    LegalLink(
        "Privacy",
        typography,
        onClick = {
            if (onPrivacyDocument != null) onPrivacyDocument() else form.value = form.value.showFeedback(RegistrationFeedback.Privacy)
        },
        modifier = Modifier.testTag("registration-privacy-link"),
    )

    Spacer(Modifier.height(16.dp))
    // Builds a separate SubmitAction from the same six arguments as the password field's onNext,
    // so both paths submit the same way.
    ActionButton(
        "Registrati",
        typography,
        SubmitAction(keyboard, policy, onSubmit, form, clock, focus),
        Modifier
            .fillMaxWidth()
            .testTag("registration-submit"),
        true,
    )
    Spacer(Modifier.height(12.dp))
    // The closing note also follows onSubmit: the preview says no account is created, and the
    // other says only the service confirms registration.
    Label(
        text = if (onSubmit == null) {
            "Solo anteprima: nessun account creato, nessuna accettazione registrata."
        } else {
            "La registrazione viene confermata soltanto dal servizio."
        },
        style = typography.small.copy(color = LoginColors.gray),
    )
}
