/*
 * Draws the club-search screen into a Column the caller supplies. It shows a title, a name field
 * with a validation hint, a search button, then a loading note, an empty message or a list of club
 * cards, and a logout button. The object keeps no state of its own: query and submitted are
 * MutableState owned by the caller, and busy, error and clubs come from state. Typing writes query
 * and clears submitted. The keyboard Search action and the button both pass valid, state, term,
 * onSearch and submitted to requestSearch, and picking a card calls onChoose.
 */
package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.account.DiscoveryClub
import app.lorvezo.checkpoint01.login.ActionButton
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.LoginTypography

/**
 * valid and term are fixed when the object is built, while query, submitted and the fields of
 * state are read on each composition, so a change to valid or term needs a new instance.
 */
internal class TicketShellContent(
    private val typography: LoginTypography,
    private val fieldShape: RoundedCornerShape,
    private val state: AccountViewState,
    private val valid: Boolean,
    private val term: String,
    private val onSearch: (String) -> Unit,
    private val onLogout: () -> Unit,
    private val query: MutableState<String>,
    private val submitted: MutableState<String?>,
    private val onChoose: (DiscoveryClub) -> Unit,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        with(column) {
            BasicText(
                buildAnnotatedString {
                    append("Inter")
                    pushStyle(SpanStyle(color = LoginColors.electric))
                    append("Club")
                    pop()
                },
                style = typography.heading.copy(fontSize = 32.sp, lineHeight = 36.sp),
            )
            Spacer(modifier = Modifier.height(6.dp))
            Label(
                text = "La tua passione, sempre con te.",
                style = typography.small.copy(color = LoginColors.gray, textAlign = TextAlign.Center),
            )
            Spacer(modifier = Modifier.height(24.dp))
            Label(
                text = "Trova il tuo LorveZo",
                style = typography.heading.copy(textAlign = TextAlign.Center),
                modifier = Modifier.semantics { heading() }.testTag("club-title"),
            )
            Spacer(modifier = Modifier.height(12.dp))
            Label(
                text = "Cerca il tuo Club per iniziare il percorso di adesione.",
                style = typography.body.copy(textAlign = TextAlign.Center),
                modifier = Modifier.testTag("club-instructions"),
            )
            Spacer(modifier = Modifier.height(24.dp))
            Label("Nome del Club", typography.small.copy(color = LoginColors.gray), Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(6.dp))
            // The field is disabled while state.busy is true. It is single-line, and its IME
            // action is Search, which runs the same request as the button.
            BasicTextField(
                value = query.value,
                onValueChange = {
                    if (it.length <= 160) {
                        // An edit is applied only if the new text is at most 160 characters;
                        // pasting 200 characters leaves the previous value unchanged. Setting
                        // submitted to null hides earlier results until another search is
                        // requested.
                        query.value = it
                        submitted.value = null
                    }
                },
                enabled = !state.busy,
                textStyle = typography.body.copy(color = LoginColors.white),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { requestSearch(valid, state, term, onSearch, submitted) }),
                singleLine = true,
                cursorBrush = SolidColor(LoginColors.electric),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(LoginColors.night.copy(alpha = 0.8f), fieldShape)
                    .border(1.dp, LoginColors.electric, fieldShape)
                    .testTag("club-search-input")
                    .semantics { contentDescription = "Cerca un Club per nome" }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                decorationBox = { innerTextField -> innerTextField() },
            )
            // The format hint needs both a non-empty term and valid being false, so an empty term
            // never shows it.
            if (term.isNotEmpty() && !valid) {
                Spacer(modifier = Modifier.height(8.dp))
                Label("Usa lettere, numeri, spazi, trattini o apostrofi.", typography.small.copy(color = LoginColors.gray))
            }
            Spacer(modifier = Modifier.height(12.dp))
            // While busy, or while valid is false, the button is removed rather than disabled,
            // leaving only the keyboard action to start a search.
            if (!state.busy && valid) {
                ActionButton("Cerca Club", typography, { requestSearch(valid, state, term, onSearch, submitted) }, Modifier.fillMaxWidth().testTag("club-search-action"), true)
            }
            // Busy takes precedence and shows only the loading note. Otherwise results appear only
            // when there is no error and submitted is non-null, so when an error is present this
            // block shows nothing.
            if (state.busy) {
                Label("Ricerca sul servizio LorveZo in corso…", typography.small.copy(color = LoginColors.gray), Modifier.testTag("club-search-loading"))
            } else if (state.error == null && submitted.value != null) {
                Spacer(modifier = Modifier.height(14.dp))
                // A finished search with no matches shows a message instead of a blank area.
                if (state.clubs.isEmpty()) {
                    Label("Nessun Club trovato.", typography.body.copy(textAlign = TextAlign.Center), Modifier.fillMaxWidth().testTag("club-search-empty"))
                } else {
                    Label("Club trovati", typography.small.copy(color = LoginColors.gray), Modifier.fillMaxWidth())
                    for (club in state.clubs) {
                        // Each club becomes a card whose test tag includes club.id, so two clubs
                        // with the same id would share a tag.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 10.dp)
                                .background(LoginColors.night.copy(alpha = 0.8f), fieldShape)
                                .border(1.dp, LoginColors.steel, fieldShape)
                                .clickable(role = Role.Button, onClick = { if (!state.busy) onChoose(club) })
                                .semantics { contentDescription = "Seleziona ${club.name}" }
                                .padding(14.dp)
                                .testTag("club-result-${club.id}"),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Label(club.name, typography.body, Modifier.fillMaxWidth())
                            Spacer(modifier = Modifier.height(4.dp))
                            Label(club.locality, typography.small.copy(color = LoginColors.gray), Modifier.fillMaxWidth())
                            Spacer(modifier = Modifier.height(8.dp))
                            Label("Seleziona Club", typography.small.copy(color = LoginColors.electric), Modifier.fillMaxWidth())
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            // Logout is drawn after every other element and does not depend on busy, error or
            // results, so it appears in every state.
            ActionButton("Esci", typography, onLogout, Modifier.fillMaxWidth().testTag("club-logout"))
        }
    }
}
