/*
 * Draws a club search screen and a set-new-password screen with Compose. ClubDiscoveryScreen keeps
 * the typed query and the last submitted term in remembered state. On every recomposition it works
 * out the trimmed text and whether that text is valid, then passes these values, both states and
 * the callbacks into the ticket content. requestSearch records the term and calls onSearch only
 * when the text is valid and the account state is not busy. RecoveryPasswordScreen keeps its two
 * fields and a busy flag to itself and submits only when the fields match.
 */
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
import androidx.compose.runtime.MutableState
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
    val typography = loginTypography()
    val fieldShape = RoundedCornerShape(12.dp)
    // remember keeps these values across recompositions but not past this composable leaving the
    // composition.
    val query = remember { mutableStateOf("") }
    // Stays null until a search is requested, then holds the exact trimmed term that was sent.
    val submitted = remember { mutableStateOf<String?>(null) }
    // Validation and submission use the trimmed text.
    val trimmed = query.value.trim()
    // Only letters, digits, spaces, hyphens and apostrophes are accepted in a search term
    val allowedCharacters = trimmed.all { character ->
        character.isLetterOrDigit() ||
            character.isWhitespace() ||
            character == '-' ||
            character == '\'' ||
            character == '\u2019'
    }
    // The length limit applies after trimming, so leading and trailing spaces never count toward
    // the 160 characters.
    val valid = trimmed.isNotEmpty() && trimmed.length <= 160 && allowedCharacters

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginColors.night)
            .testTag("club-discovery-screen")
            .semantics { paneTitle = "Trova il tuo LorveZo" },
        contentAlignment = Alignment.TopStart
    ) {
        // A null contentDescription makes the image decorative. Crop scales it to cover the whole
        // screen, cutting off any overflow instead of leaving bars.
        Image(
            painter = painterResource(Res.drawable.cp02_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize().testTag("club-background"),
            contentScale = ContentScale.Crop
        )
        // The insets padding keeps the content clear of system bars and cutouts, and imePadding
        // keeps it above the on-screen keyboard.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .imePadding()
        ) {
            // weight(1f) gives this box the height left over in the column, and the top gap below
            // is measured from that height.
            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The gap is 18% of the available height, clamped to between 24dp and 140dp. For
                // example, 600dp gives 108dp, 1000dp caps at 140dp and 100dp rises to 24dp.
                val topGap = (maxHeight * 0.18f).coerceIn(24.dp, 140.dp)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.height(topGap))
                    // The ticket fills narrow screens but never grows wider than 480dp.
                    TicketShell(modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth().testTag("club-ticket")) {
                        // TicketShellContent gets the derived values, both states and all
                        // callbacks. The function it returns is then run with this lambda's
                        // receiver.
                        TicketShellContent(typography, fieldShape, state, valid, trimmed, onSearch, onLogout, query, submitted, onChoose)(this)
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Both the validity and the busy check must pass, so a request made while busy is dropped rather
 * than queued. submitted is updated before onSearch runs.
 */
internal fun requestSearch(valid: Boolean, state: AccountViewState, trimmed: String, onSearch: (String) -> Unit, submitted: MutableState<String?>) {
    if (valid && !state.busy) {
        submitted.value = trimmed
        onSearch(trimmed)
    }
}

@Composable
private fun ActionText(text: String, onClick: () -> Unit) {
    // Because padding comes before clickable, the 16dp vertical padding sits outside the tappable
    // area.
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
    val busy = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().background(LoginColors.night).padding(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This screen applies no insets padding, unlike the discovery screen.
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
            // Example: "abc" and "abd" don't match, so nothing happens, and a password of only
            // spaces counts as blank and is refused.
            if (!busy.value && password.value.isNotBlank() && password.value == repeat.value) {
                busy.value = true
                onSubmit(password.value)
                // Both fields are cleared only after onSubmit has received the password value.
                password.value = ""
                repeat.value = ""
            }
        }
        ActionText("Torna ad Accedi") {
            // Both fields are cleared before onCancel runs, so no typed password stays in this
            // state.
            password.value = ""
            repeat.value = ""
            onCancel()
        }
    }
}
