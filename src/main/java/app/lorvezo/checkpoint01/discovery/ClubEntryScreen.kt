/*
 * Renders the screen shown after a club is picked, where the user asks to join it as president or
 * as member, or sees that such a request is already pending. ClubEntryScreen reads everything from
 * an AccountViewState and only reports taps through its four callbacks, so the caller owns every
 * state change and must recompose with a new state for the screen to update. The middle of the
 * card shows exactly one of a progress text, a pending-president note, a pending-member note or
 * the entry buttons, chosen in that priority order. The refresh and back buttons are left out
 * while the state is busy.
 */
package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.login.ActionButton
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.TicketShell
import app.lorvezo.checkpoint01.login.loginTypography
import app.lorvezo.checkpoint01.resources.Res
import app.lorvezo.checkpoint01.resources.cp02_background

@Composable
fun ClubEntryScreen(
    state: AccountViewState,
    onPresident: () -> Unit,
    onSocio: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit
) {
    // With no club entry nothing is drawn at all, because the function returns before any layout.
    // Callers should only show this screen once clubEntry is set.
    val entry = state.clubEntry ?: return
    val type = loginTypography()
    Box(
        Modifier
            .fillMaxSize()
            .background(LoginColors.night)
            .semantics { paneTitle = entry.club.name }
            .testTag("selected-club-screen"),
        contentAlignment = Alignment.TopStart
    ) {
        // The image is decorative, so it has a null content description. Crop fills the whole box
        // without distorting the image.
        Image(
            painterResource(Res.drawable.cp02_background),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Inset and IME padding are applied before verticalScroll, so the scrollable area stays
        // inside the safe area and above the keyboard. The 20.dp padding comes after the scroll,
        // so it pads the scrolled content itself.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(64.dp))
            // The ticket is capped at 480.dp wide and fills the full width on narrower screens.
            TicketShell(Modifier.widthIn(max = 480.dp).fillMaxWidth().testTag("selected-club-ticket")) {
                Label(entry.club.name, type.heading.copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth().semantics { heading() })
                Spacer(Modifier.height(8.dp))
                Label(
                    entry.club.locality,
                    type.small.copy(color = LoginColors.gray, textAlign = TextAlign.Center),
                    Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(28.dp))
                // Branch order decides what shows. Busy wins over everything, then a president
                // claim under owner review, then a pending member request. For example, busy=true
                // with memberRequestStatus "PENDING" shows only the update text. Status strings
                // must match exactly.
                when {
                    state.busy -> Label(
                        "Aggiornamento stato dal servizio LorveZo…",
                        type.body.copy(textAlign = TextAlign.Center)
                    )
                    // If claimStatus is PENDING_OWNER_REVIEW but presidentAvailable is false, this
                    // branch is skipped and the member-pending or button branch applies instead.
                    entry.claimStatus == "PENDING_OWNER_REVIEW" && entry.presidentAvailable -> Label(
                        "Richiesta Presidente in attesa della decisione Owner.",
                        type.body.copy(textAlign = TextAlign.Center),
                        Modifier.testTag("president-pending")
                    )
                    entry.memberRequestStatus == "PENDING" -> Label(
                        "Richiesta Socio inviata. Attendi la decisione del Presidente.",
                        type.body.copy(textAlign = TextAlign.Center),
                        Modifier.testTag("member-pending")
                    )
                    else -> {
                        Label("Come vuoi entrare nel Club?", type.body.copy(textAlign = TextAlign.Center))
                        Spacer(Modifier.height(18.dp))
                        if (entry.presidentAvailable) {
                            ActionButton(
                                "Entra come presidente",
                                type,
                                onPresident,
                                Modifier.fillMaxWidth().testTag("enter-president"),
                                true
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                        // The last argument is true exactly when no president button is drawn
                        // above it, so at most one of the two buttons receives true.
                        ActionButton(
                            "Entra come socio",
                            type,
                            onSocio,
                            Modifier.fillMaxWidth().testTag("enter-member"),
                            !entry.presidentAvailable
                        )
                    }
                }
                // This note sits outside the when, so it can appear under the busy text or the
                // member-pending note too. It stays hidden while an owner review is pending.
                if (!entry.presidentAvailable && entry.claimStatus != "PENDING_OWNER_REVIEW") {
                    Spacer(Modifier.height(16.dp))
                    Label(
                        "Questo Club ha già un Presidente attivo.",
                        type.small.copy(color = LoginColors.gray, textAlign = TextAlign.Center),
                        Modifier.fillMaxWidth()
                    )
                }
                // clubMessage is shown verbatim, in addition to whichever status branch was
                // chosen.
                state.clubMessage?.let {
                    Spacer(Modifier.height(14.dp))
                    Label(it, type.body.copy(textAlign = TextAlign.Center))
                }
                // Only whether an error is present matters here, not its content. A fixed text
                // asks the user to check the status before retrying.
                if (state.error != null) {
                    Spacer(Modifier.height(12.dp))
                    Label(
                        "Operazione non confermata. Controlla lo stato prima di riprovare.",
                        type.body.copy(textAlign = TextAlign.Center)
                    )
                }
                Spacer(Modifier.height(22.dp))
                // While busy, neither button is composed, so onRefresh and onBack cannot fire
                // until busy clears.
                if (!state.busy) {
                    ActionButton("Aggiorna stato", type, onRefresh, Modifier.fillMaxWidth().testTag("club-refresh"))
                    Spacer(Modifier.height(12.dp))
                    ActionButton("Torna alla ricerca", type, onBack, Modifier.fillMaxWidth().testTag("club-choice-back"))
                }
            }
        }
    }
}
