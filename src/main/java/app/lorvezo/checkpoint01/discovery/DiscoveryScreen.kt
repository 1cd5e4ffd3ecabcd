package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.account.DiscoveryClub
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.TicketShell
import app.lorvezo.checkpoint01.login.loginTypography
import app.lorvezo.checkpoint01.resources.Res
import app.lorvezo.checkpoint01.resources.cp02_background
import org.jetbrains.compose.resources.painterResource

@Composable
fun ClubDiscoveryScreen(
    state: AccountViewState,
    onSearch: (String) -> Unit,
    onChoose: (DiscoveryClub) -> Unit,
    onLogout: () -> Unit
) {
    val style = loginTypography()
    val control = RoundedCornerShape(12.dp)
    val query = remember { mutableStateOf("") }
    val submitted = remember { mutableStateOf<String?>(null) }
    // Validation and submission use the trimmed text, but the length warning further down checks
    // the raw field value.
    val trimmed = query.value.trim()
    // Only letters, digits, spaces, hyphens and apostrophes are accepted in a search term
    val allowedCharacters = trimmed.all { character ->
        character.isLetterOrDigit() ||
            character.isWhitespace() ||
            character == '-' ||
            character == '\'' ||
            character == '\u2019'
    }
    // A term is valid only if it is non-empty after trimming, at most 160 characters long and made
    // of allowed characters. "  Milano " becomes "Milano" and is valid, while "Club #1" is
    // rejected because of '#'.
    val valid = trimmed.isNotEmpty() && trimmed.length <= 160 && allowedCharacters

    // Both the keyboard Search action and the button call this. The keyboard action fires whatever
    // the button's enabled state is, so the valid and busy checks are repeated here.
    fun requestSearch() {
        if (valid && !state.busy) {
            // Recording the submitted term is what lets the "not found" message appear. Before any
            // search, an empty result list shows nothing.
            submitted.value = trimmed
            onSearch(trimmed)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginColors.night)
            .testTag("club-discovery-screen")
            .semantics { paneTitle = "Trova il tuo LorveZo" },
        contentAlignment = Alignment.TopStart
    ) {
        Image(
            painter = painterResource(Res.drawable.cp02_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().testTag("club-background"),
            contentScale = ContentScale.Crop
        )
        // Safe-drawing insets come first, then imePadding, so the weighted area below shrinks when
        // the keyboard opens and the top gap follows it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
        ) {
            // The height is measured here, outside the scrolling column, because maxHeight inside
            // verticalScroll would be unbounded.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The top gap is 18% of the height left above the keyboard, kept between 24dp and
                // 140dp. For example, 600dp gives 108dp, 1000dp is capped at 140dp and 100dp is
                // raised to 24dp.
                val topGap = (maxHeight * 0.18f).coerceIn(24.dp, 140.dp)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(topGap))
                    TicketShell(modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().testTag("club-ticket")) {
                        Text(
                            "Trova il tuo LorveZo",
                            style = style.headline,
                            modifier = Modifier
                                .semantics { heading() }
                                .testTag("club-discovery-title")
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Cerchiamo nel catalogo il club più vicino e verifichiamo la sede prima di proseguire.",
                            style = style.body,
                            color = LoginColors.secondaryText
                        )
                        Spacer(Modifier.height(22.dp))
                        BasicTextField(
                            value = query.value,
                            onValueChange = { query.value = it },
                            modifier = Modifier.fillMaxWidth()
                                .background(Color.White.copy(alpha = 0.08f), control)
                                .padding(12.dp)
                                .semantics {
                                    contentDescription = "Club o città"
                                    // Busy takes priority, so during a search the field announces
                                    // the search instead of its character count.
                                    stateDescription = when {
                                        state.busy -> "Ricerca club in corso"
                                        query.value.isBlank() -> "Campo vuoto"
                                        else -> "${query.value.length} caratteri inseriti"
                                    }
                                }
                                .testTag("club-search-field"),
                            textStyle = style.body.copy(color = LoginColors.primaryText),
                            singleLine = true,
                            cursorBrush = SolidColor(LoginColors.teal),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                requestSearch()
                            }),
                            decorationBox = { inner ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                                        // The placeholder is drawn before inner(), so the field's
                                        // own text and cursor sit above it. It shows only while
                                        // the field is exactly empty.
                                        if (query.value.isEmpty()) Text("Es. Club Esempio", style = style.body, color = LoginColors.muted)
                                        inner()
                                    }
                                    if (query.value.isNotEmpty()) {
                                        Text(
                                            "Cancella ricerca",
                                            style = style.bodySmall,
                                            color = LoginColors.secondaryText,
                                            modifier = Modifier
                                                .clickable(role = Role.Button) {
                                                    // Clearing also resets the submitted term, so a
                                                    // previous "Club non trovato" message disappears
                                                    // along with the text.
                                                    query.value = ""
                                                    submitted.value = null
                                                }
                                                .testTag("club-search-clear")
                                        )
                                    }
                                }
                            }
                        )
                        // This warning uses the untrimmed length, so a value over 160 characters
                        // shows it even before any search is attempted.
                        if (query.value.length > 160) {
                            Spacer(Modifier.height(8.dp))
                            Text("La ricerca supera 160 caratteri.", style = style.bodySmall, color = LoginColors.error)
                        }
                        Spacer(Modifier.height(18.dp))
                        TextButton(
                            onClick = { requestSearch() },
                            enabled = valid && !state.busy,
                            modifier = Modifier.fillMaxWidth().testTag("club-search-button")
                        ) {
                            Text("Cerca club", style = style.button)
                        }
                        state.errorText?.let { errorText ->
                            Spacer(Modifier.height(12.dp))
                            Text(errorText, style = style.bodySmall, color = LoginColors.error)
                        }
                        when {
                            // The order of these branches matters. While busy, only the progress
                            // row shows, hiding both stale results and the empty message.
                            state.busy -> {
                                Spacer(Modifier.height(18.dp))
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.testTag("club-discovery-loading")
                                        .semantics { contentDescription = "Ricerca club in corso"; liveRegion = LiveRegionMode.Polite }
                                ) {
                                    CircularProgressIndicator(strokeWidth = 2.dp, color = LoginColors.teal, modifier = Modifier.size(20.dp))
                                    Spacer(Modifier.width(12.dp))
                                    Text("Ricerca in corso", style = style.bodySmall, color = LoginColors.secondaryText)
                                }
                            }
                            // The empty message needs a submitted term. An empty list before the
                            // first search, or after clearing, shows nothing.
                            submitted.value != null && state.discoveryResults.isEmpty() -> {
                                Spacer(Modifier.height(18.dp))
                                Text("Club non trovato", style = style.headline.copy(fontSize = 18.sp), modifier = Modifier.testTag("club-discovery-empty"))
                                Spacer(Modifier.height(6.dp))
                                Text("Prova con il nome della città o una parola più breve.", style = style.bodySmall, color = LoginColors.secondaryText)
                            }
                            // Results show whenever the state holds any, even if no term was
                            // submitted on this screen.
                            state.discoveryResults.isNotEmpty() -> {
                                Spacer(Modifier.height(18.dp))
                                Text(
                                    "Risultati",
                                    style = style.headline.copy(fontSize = 18.sp),
                                    modifier = Modifier
                                        .semantics { heading() }
                                        .testTag("club-discovery-results")
                                )
                                Spacer(Modifier.height(8.dp))
                                Column(
                                    verticalArrangement = Arrangement.spacedBy(8.dp),
                                    modifier = Modifier.selectableGroup()
                                ) {
                                    state.discoveryResults.forEach { club ->
                                        val selected = state.selectedDiscoveryClub == club
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clip(control)
                                                .background(if (selected) LoginColors.teal.copy(alpha = 0.18f) else Color.Transparent)
                                                .border(1.dp, if (selected) LoginColors.teal else Color.White.copy(alpha = 0.22f), control)
                                                .selectable(selected, enabled = !state.busy, role = Role.RadioButton, onClick = { onChoose(club) })
                                                .testTag("club-result-${club.id}")
                                                .padding(12.dp)
                                        ) {
                                            Text(club.displayName, style = style.body, color = LoginColors.primaryText)
                                            Text("${club.city}, ${club.province} | ${club.addressLine}", style = style.bodySmall, color = LoginColors.secondaryText)
                                        }
                                    }
                                }
                                Spacer(Modifier.height(8.dp))
                                Text("I risultati mostrano solo i dati pubblici necessari alla scelta.", style = style.bodySmall, color = LoginColors.muted)
                            }
                        }
                        // Leaving is blocked while busy, so onLogout never runs during a search.
                        TextButton(
                            onClick = onLogout,
                            enabled = !state.busy,
                            modifier = Modifier.fillMaxWidth()
                                .semantics { contentDescription = "Annulla e chiudi proprietà"; role = Role.Button }
                                .testTag("club-discovery-cancel")
                        ) {
                            Text("Annulla e chiudi proprietà", style = style.button)
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

@Composable
private fun ActionText(text: String, onClick: () -> Unit) {
    // Padding comes before clickable, so only the text itself takes taps, not the 16dp margins
    // above and below it.
    BasicText(
        text = text,
        modifier = Modifier.padding(vertical = 16.dp).clickable(onClick = onClick),
        style = loginTypography().button
    )
}

@Composable
fun RecoveryPasswordScreen(onSubmit: (String) -> Unit, onCancel: () -> Unit) {
    val password = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }
    // Once set to true, busy is never reset in this composable, so Conferma submits at most once
    // while this state is remembered.
    val busy = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        BasicText(text = "Imposta una nuova password", style = loginTypography().body)
        Spacer(Modifier.height(24.dp))
        BasicTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        Spacer(Modifier.height(16.dp))
        BasicTextField(
            value = repeat.value,
            onValueChange = { repeat.value = it },
            modifier = Modifier.fillMaxWidth().background(Color.White).padding(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        ActionText("Conferma") {
            // Submission requires a non-blank password that matches the repeat field exactly,
            // including any spaces.
            if (!busy.value && password.value.isNotBlank() && password.value == repeat.value) {
                busy.value = true
                onSubmit(password.value)
                // Both fields are cleared right after the value is handed to onSubmit, so the
                // password does not stay in screen state.
                password.value = ""
                repeat.value = ""
            }
        }
        ActionText("Torna ad Accedi") {
            // The fields are cleared before onCancel, so the typed text is not kept if this state
            // survives.
            password.value = ""
            repeat.value = ""
            onCancel()
        }
    }
}
