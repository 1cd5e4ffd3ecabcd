package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography

// The card is only clickable when the notice has non-blank text.
@Composable private fun VenueHomeCard(
    notice: Map<String, Any?>?,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    val type = loginTypography()
    // A null notice, a missing "text" key or a non-String value all become an empty string, and
    // surrounding whitespace is dropped.
    val text = (notice?.get("text") as? String)?.trim().orEmpty()
    // A notice whose text is only whitespace counts as unpublished and shows the empty state.
    val published = notice != null && text.isNotBlank()
    StandardPanel(
        modifier = modifier
            .testTag("home-venue-notice")
            .then(if (published) Modifier.clickable(role = Role.Button, onClick = onOpen) else Modifier),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            app.lorvezo.checkpoint01.discovery.HomeSymbolIcon(
                HomeSymbol.MEGAPHONE,
                Modifier.size(22.dp),
                LoginColors.Electric,
            )
            Spacer(Modifier.width(8.dp))
            // The weight fills the remaining row width, pushing the chevron to the trailing edge.
            Label("AVVISO SEDE", style = type.small.copy(color = LoginColors.White, fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
            // The chevron shows only when the card is clickable, so the cue matches the behaviour.
            if (published) Label("\u203a", style = type.heading.copy(fontSize = 20.sp))
        }
        Spacer(Modifier.height(12.dp))
        if (published) Label(text, style = type.body.copy(fontSize = 14.sp, lineHeight = 20.sp))
        else {
            Label("Nessuna comunicazione pubblicata", style = type.heading.copy(fontSize = 20.sp, lineHeight = 24.sp))
            Spacer(Modifier.height(4.dp))
            Label("Gli aggiornamenti della tua sede compariranno qui.", style = type.small.copy(color = LoginColors.Gray))
        }
    }
}
