/*
 * Compose screens for managing a club's event drafts: a menu offering a new or edited draft, a
 * picker listing saved drafts, and a full-screen editor that collects title, description, start,
 * end and a local-only cover preview. The three screens do not call each other; the caller wires
 * the menu's callbacks to open the picker or the editor and passes the chosen draft, or null for a
 * new one, into the editor. The editor sends a PresidentEventCommand through the suspending onSave
 * and passes the returned draft to onSucceeded. Text inputs enforce their own length caps, so the
 * editor's validity check only restates those limits.
 */
package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.lorvezo.checkpoint01.account.PresidentEventCommand
import app.lorvezo.checkpoint01.account.PresidentEventDraft
import app.lorvezo.checkpoint01.login.ActionButton
import app.lorvezo.checkpoint01.login.BoundedDialog
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography

import kotlinx.coroutines.launch

/**
 * Holds no state: both action buttons and the close button only forward to the caller's callbacks,
 * and dismissing the dialog goes through the same onDismiss as "Chiudi".
 */
@Composable
internal fun PresidentEventMenu(
    onDismiss: () -> Unit,
    onNew: () -> Unit,
    onEdit: () -> Unit,
) {
    val typography = loginTypography()
    BoundedDialog("Gestione eventi", typography, onDismiss) {
        Label("GESTIONE DEL CLUB", typography.small.copy(color = LoginColors.electric))
        Spacer(Modifier.height(8.dp))
        Label(
            "Puoi creare nuove bozze o modificare quelle già salvate. La pubblicazione e le copertine saranno abilitate solo quando i rispettivi contratti reali saranno disponibili.",
            typography.body,
        )
        Spacer(Modifier.height(16.dp))
        ActionButton("Crea nuovo evento", typography, onNew, Modifier.fillMaxWidth().testTag("president-new-event"), true)
        Spacer(Modifier.height(10.dp))
        ActionButton("Modifica bozza evento", typography, onEdit, Modifier.fillMaxWidth().testTag("president-edit-event"))
        Spacer(Modifier.height(14.dp))
        ActionButton("Chiudi", typography, onDismiss, Modifier.fillMaxWidth().testTag("president-menu-close"))
    }
}

/**
 * The when checks its cases in order, so loading hides both error and drafts, and an error hides
 * the list. For example, loading=true with error set still shows only the loading text. Each draft
 * row is clickable as a whole and hands the full draft to onSelect.
 */
@Composable
internal fun PresidentDraftPicker(
    drafts: List<PresidentEventDraft>,
    loading: Boolean,
    error: String?,
    onSelect: (PresidentEventDraft) -> Unit,
    onClose: () -> Unit,
) {
    val typography = loginTypography()
    BoundedDialog("Bozze del Club", typography, onClose) {
        when {
            loading -> Label("Caricamento delle bozze dal servizio reale...", typography.body)
            error != null -> Label(error, typography.body.copy(color = LoginColors.white))
            drafts.isEmpty() -> Label("Nessuna bozza esistente per questo Club.", typography.body)
            else -> drafts.forEach { draft ->
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 10.dp)
                        .background(LoginColors.deep, RoundedCornerShape(12.dp))
                        .border(1.dp, LoginColors.steel, RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { onSelect(draft) }.padding(14.dp)
                        .testTag("president-draft-${draft.id}"),
                ) {
                    Label(draft.title, typography.body.copy(fontWeight = FontWeight.SemiBold))
                    Spacer(Modifier.height(4.dp))
                    // startsAt is shown exactly as stored, with no date formatting.
                    Label(draft.startsAt, typography.small.copy(color = LoginColors.gray))
                }
            }
        }
        // The close button sits outside the when, so it is present in every state, including
        // loading and error.
        Spacer(Modifier.height(16.dp))
        ActionButton("Torna alla Home", typography, onClose, Modifier.fillMaxWidth())
    }
}

/**
 * Wraps BasicTextField with a caption, a placeholder and a length cap. The test tag comes from the
 * label, lowercased with spaces turned into dashes, so "Titolo" becomes "president-field-titolo".
 */
@Composable
private fun EventTextInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    maxLength: Int = 180,
) {
    val typography = loginTypography()
    Column(modifier) {
        Label(label, typography.small.copy(color = LoginColors.white, fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(7.dp))
        // An edit longer than maxLength is dropped whole rather than cut down. Pasting 200
        // characters into an empty field capped at 180 leaves it empty, because the change is
        // never forwarded.
        BasicTextField(
            value = value,
            onValueChange = { if (it.length <= maxLength) onValueChange(it) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .background(LoginColors.deep, RoundedCornerShape(10.dp))
                .border(1.dp, LoginColors.steel, RoundedCornerShape(10.dp)).padding(12.dp)
                .testTag("president-field-${label.lowercase().replace(' ', '-')}"),
            textStyle = typography.body.copy(color = LoginColors.white),
            singleLine = singleLine,
            cursorBrush = SolidColor(LoginColors.electric),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn only while value is empty, and inner() is drawn
                    // after it in the same Box so typed text and the cursor sit on top.
                    if (value.isEmpty()) Label("Inserisci $label", typography.body.copy(color = LoginColors.gray))
                    inner()
                }
            },
        )
    }
}

/**
 * Form state lives here; the caller supplies loading and an external result message, and decides
 * what happens after a successful save.
 */
@Composable
internal fun PresidentEventEditor(
    draft: PresidentEventDraft?,
    loading: Boolean,
    result: String?,
    onSave: suspend (PresidentEventCommand) -> PresidentEventDraft,
    onClose: () -> Unit,
    onSucceeded: (PresidentEventDraft) -> Unit,
) {
    val typography = loginTypography()
    // Every remember is keyed on draft?.id, so a draft with a different id resets all fields from
    // that draft, and null starts empty. A changed draft with the same id keeps the user's local
    // edits.
    var title by remember(draft?.id) { mutableStateOf(draft?.title.orEmpty()) }
    var description by remember(draft?.id) { mutableStateOf(draft?.description.orEmpty()) }
    var startsAt by remember(draft?.id) { mutableStateOf(draft?.startsAt.orEmpty()) }
    var endsAt by remember(draft?.id) { mutableStateOf(draft?.endsAt.orEmpty()) }
    // Cover selection and caption always start empty and never go into the command, so they exist
    // only on screen.
    var coverSelected by remember(draft?.id) { mutableStateOf(false) }
    var coverCaption by remember(draft?.id) { mutableStateOf("") }
    // saving locks the form during an onSave call: it hides the save and cancel buttons and blocks
    // back and dismiss.
    var saving by remember(draft?.id) { mutableStateOf(false) }
    var localError by remember(draft?.id) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Title must be 2 to 180 characters after trimming, so " A " (one character once trimmed)
    // fails. Start and end must be non-blank and different, but only as strings; their order is
    // not compared.
    val valid = title.trim().length in 2..180 && description.length <= 8_000 &&
        startsAt.isNotBlank() && endsAt.isNotBlank() && startsAt != endsAt
    // Outside taps never dismiss, and back press works only while not saving. Turning off the
    // platform width lets the Column fill the screen.
    Dialog(
        onDismissRequest = { if (!saving) onClose() },
        properties = DialogProperties(
            dismissOnBackPress = !saving,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Safe-drawing insets and IME padding keep the header and bottom actions clear of system
        // bars and the keyboard.
        Column(
            Modifier.fillMaxSize().background(LoginColors.night)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
                .testTag("president-event-editor-fullscreen"),
        ) {
            Row(
                Modifier.fillMaxWidth().background(LoginColors.deep).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow calls onClose directly, with no save, and is disabled while
                // saving.
                Box(
                    Modifier.size(48.dp).clickable(enabled = !saving, role = Role.Button, onClick = onClose)
                        .semantics { contentDescription = "Torna alla Home senza salvare" },
                    contentAlignment = Alignment.Center,
                ) { Label("‹", typography.heading.copy(color = LoginColors.white, fontSize = 30.sp)) }
                Column(Modifier.weight(1f)) {
                    Label(if (draft == null) "Nuovo evento" else "Modifica bozza", typography.heading.copy(fontSize = 25.sp))
                    Label("BOZZA · NON PUBBLICATA", typography.small.copy(color = LoginColors.electric))
                }
            }
            // weight(1f) gives the scrolling form all the height left between the fixed header and
            // the bottom action bar.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 16.dp),
            ) {
                EventTextInput("Titolo", title, { title = it })
                Spacer(Modifier.height(14.dp))
                EventTextInput("Descrizione", description, { description = it }, singleLine = false, maxLength = 8_000)
                Spacer(Modifier.height(14.dp))
                PresidentDateTimeInput("Inizio evento", startsAt) { startsAt = it }
                Spacer(Modifier.height(12.dp))
                PresidentDateTimeInput("Fine evento", endsAt) { endsAt = it }
                Spacer(Modifier.height(16.dp))
                Label("COVER E DIDASCALIA", typography.small.copy(color = LoginColors.white, fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(7.dp))
                // The cover selector is disabled while saving.
                PresidentCoverPreviewSelector(coverSelected, { coverSelected = it }, !saving)
                // coverCaption is not cleared when the cover is removed, so selecting it again
                // brings back the earlier caption.
                if (coverSelected) {
                    Spacer(Modifier.height(10.dp))
                    EventTextInput("Didascalia", coverCaption, { coverCaption = it }, singleLine = false, maxLength = 500)
                    Spacer(Modifier.height(8.dp))
                    Label(
                        "La cover è solo un'anteprima locale. Il caricamento effettivo richiede ancora il servizio media autorizzato: per salvare la bozza testuale rimuovi l'immagine.",
                        typography.small.copy(color = LoginColors.white),
                        Modifier.testTag("president-cover-not-persisted"),
                    )
                }
                Spacer(Modifier.height(14.dp))
                Label(
                    "I dati vengono salvati realmente come bozza. L'evento non sarà visibile ai Soci finché non sarà pubblicato.",
                    typography.small.copy(color = LoginColors.gray),
                )
                // The local save error takes precedence over the caller's result when both are
                // present.
                if (localError != null || result != null) {
                    Spacer(Modifier.height(12.dp))
                    Label(localError ?: result.orEmpty(), typography.body.copy(color = LoginColors.white))
                }
                Spacer(Modifier.height(20.dp))
            }
            Column(
                Modifier.fillMaxWidth().background(LoginColors.deep).padding(horizontal = 18.dp, vertical = 10.dp)
                    .testTag("president-editor-sticky-actions"),
            ) {
                // The save button appears only when the form is valid, nothing is in progress and
                // no cover is selected. Otherwise a status line takes its place.
                if (valid && !saving && !loading && !coverSelected) {
                    ActionButton("Salva bozza", typography, {
                        // saving is set before the coroutine starts, so the next recomposition
                        // removes the button and a second tap cannot start another save.
                        saving = true
                        localError = null
                        // Only the title is trimmed. The description and both times go into the
                        // command exactly as typed.
                        val command = PresidentEventCommand(title.trim(), description, startsAt, endsAt)
                        scope.launch {
                            try {
                                // On success saving stays true, so the form remains locked until
                                // the caller reacts to onSucceeded.
                                onSucceeded(onSave(command))
                            } catch (error: Exception) {
                                // A failure shows the exception message, or a fallback when it has
                                // none, and resets saving so the user can retry.
                                localError = error.message ?: "Salvataggio non riuscito."
                                saving = false
                            }
                        }
                    }, Modifier.fillMaxWidth().testTag("president-save-draft"), true)
                } else {
                    Label(
                        when {
                            // The cover case is checked first, so with a cover selected that
                            // message wins even during loading.
                            coverSelected -> "Rimuovi la cover per salvare la bozza testuale."
                            // The caller's loading flag shows the same in-progress text as a local
                            // save.
                            saving || loading -> "Salvataggio in corso..."
                            else -> "Compila titolo, inizio e fine dell'evento."
                        },
                        typography.small.copy(color = LoginColors.white),
                        Modifier.testTag("president-draft-action-state"),
                    )
                }
                // Cancel is hidden during a save, matching the disabled back arrow and dismiss.
                if (!saving) {
                    Spacer(Modifier.height(8.dp))
                    ActionButton("Annulla", typography, onClose, Modifier.fillMaxWidth())
                }
            }
        }
    }
}
