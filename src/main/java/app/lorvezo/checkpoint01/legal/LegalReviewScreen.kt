/*
 * Renders a scrollable screen from a LegalReview, with links that open the terms or privacy text
 * in a modal dialog and, when the status requires a terms update, a checkbox row that must be
 * ticked before a confirm button appears. Two remembered values drive it: the acceptance flag and
 * the document currently open in the dialog. While submitting is true, the action buttons are
 * hidden and a progress label is shown instead. LegalTextDialog shows a single document and
 * reports through onPresented once it has had a frame to draw.
 */
package app.lorvezo.checkpoint01.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import app.lorvezo.checkpoint01.account.LegalGateStatus
import app.lorvezo.checkpoint01.account.LegalReview
import app.lorvezo.checkpoint01.account.LegalText
import app.lorvezo.checkpoint01.login.ActionButton
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LegalLink
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.OutlineGlyph
import app.lorvezo.checkpoint01.login.OutlineIcon
import app.lorvezo.checkpoint01.login.loginTypography

/** Shows the current legal documents and, when an update is required, collects the user's acceptance. */
@Composable
fun LegalReviewScreen(
    review: LegalReview,
    submitting: Boolean,
    onConfirm: () -> Unit,
    onLogout: () -> Unit,
    onContinue: () -> Unit = {},
) {
    val terms = review.terms
    val privacy = review.privacy
    // Keyed on both document ids, so a new terms or privacy id resets acceptance to false instead
    // of carrying an earlier tick over to different documents.
    var accepted by remember(terms?.id, privacy?.id) { mutableStateOf(false) }
    // Null means no dialog is open; assigning a document opens LegalTextDialog at the end of this
    // function, and the same id keys clear it when the documents change.
    var dialogText by remember(terms?.id, privacy?.id) { mutableStateOf<LegalText?>(null) }
    val typography = loginTypography()
    val scrollState = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .background(LoginColors.night)
            .padding(24.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Label("Documenti LorveZo", typography.heading)
        Spacer(Modifier.height(12.dp))
        Label("Consulta i documenti correnti prima di proseguire.", typography.body)
        Spacer(Modifier.height(16.dp))
        // Each link is shown only when its document is non-null, and tapping it stores that
        // document as dialogText.
        terms?.let {
            LegalLink(
                "Leggi i Termini di servizio (${it.version})",
                typography,
                { dialogText = it },
                Modifier.fillMaxWidth().testTag("review-terms"),
            )
        }
        privacy?.let {
            LegalLink(
                "Leggi l’Informativa Privacy (${it.version})",
                typography,
                { dialogText = it },
                Modifier.fillMaxWidth().testTag("review-privacy"),
            )
        }
        // TERMS_UPDATE_REQUIRED shows the acceptance row, CURRENT shows Continua when not
        // submitting, and any other status offers no way forward besides Esci.
        if (review.status == LegalGateStatus.TERMS_UPDATE_REQUIRED) {
            Spacer(Modifier.height(18.dp))
            // The whole row is toggleable with the Checkbox role, so tapping the label also flips
            // acceptance, and the 56dp minimum height keeps the touch target large. It is disabled
            // while submitting, so acceptance cannot change during a request.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .testTag("review-legal-confirmation")
                    .toggleable(
                        value = accepted,
                        enabled = !submitting,
                        role = Role.Checkbox,
                        onValueChange = { accepted = it },
                    )
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The box is drawn by hand: it is filled with the electric colour and shows a
                // check glyph when accepted, and only the outline shows otherwise.
                Box(
                    Modifier
                        .size(20.dp)
                        .background(
                            if (accepted) LoginColors.electric else LoginColors.night,
                            RoundedCornerShape(4.dp),
                        )
                        .border(1.dp, LoginColors.electric, RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (accepted) OutlineIcon(OutlineGlyph.Check, Modifier.size(16.dp))
                }
                Spacer(Modifier.width(10.dp))
                Label(
                    "Accetto i Termini di servizio e dichiaro di aver preso visione dell’Informativa Privacy.",
                    typography.small,
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(12.dp))
            // The confirm button exists only when the box is ticked and no submission is running,
            // so onConfirm cannot be tapped again until submitting turns false.
            if (!submitting && accepted) {
                ActionButton(
                    "Conferma e continua",
                    typography,
                    onConfirm,
                    Modifier.fillMaxWidth().testTag("review-confirm"),
                    primary = true,
                )
            }
        } else if (review.status == LegalGateStatus.CURRENT && !submitting) {
            ActionButton("Continua", typography, onContinue, Modifier.fillMaxWidth())
        }
        // While submitting, this label stands in for every button on the screen, because Continua,
        // the confirm button and Esci are all hidden.
        if (submitting) {
            Label("Registrazione delle conferme sul server in corso…", typography.small)
        }
        if (!submitting) {
            ActionButton("Esci", typography, onLogout, Modifier.fillMaxWidth())
        }
    }
    // The dialog is declared outside the scrolling Column, and closing it sets dialogText back to
    // null. onPresented is left as its no-op default here.
    dialogText?.let { LegalTextDialog(it) { dialogText = null } }
}

@Composable
fun LegalTextDialog(
    document: LegalText,
    onPresented: () -> Unit = {},
    onClose: () -> Unit,
) {
    // Keyed on document.id, the effect waits one frame via withFrameNanos before calling
    // onPresented, so the callback follows the dialog's first frame and runs again only for a
    // different document.
    LaunchedEffect(document.id) { withFrameNanos {}; onPresented() }
    val typography = loginTypography()
    // A back press or outside tap and the Chiudi button both call onClose.
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier
                .background(LoginColors.night)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The document version is used as the heading, and the content follows as body text.
            Label(document.version, typography.heading)
            Label(document.content, typography.body)
            ActionButton("Chiudi", typography, onClose)
        }
    }
}
