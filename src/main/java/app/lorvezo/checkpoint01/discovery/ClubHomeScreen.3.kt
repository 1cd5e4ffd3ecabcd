package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography

// Full-width panel with a title and a muted detail line.
@Composable
private fun EmptyState(title: String, detail: String, modifier: Modifier = Modifier) {
    val typography = loginTypography()
    // The caller's modifier goes first and fillMaxWidth is appended, so the panel is full width
    // whatever the caller passes.
    StandardPanel(modifier = modifier.fillMaxWidth()) {
        Label(title, style = typography.heading.copy(fontSize = 20.sp, lineHeight = 24.sp))
        Spacer(Modifier.height(8.dp))
        Label(detail, style = typography.small.copy(color = LoginColors.gray))
    }
}

// Compact event variant: an icon beside a two-line message.
@Composable
private fun CompactEventEmptyState(title: String, detail: String) {
    val typography = loginTypography()
    // Background and border come before padding so both cover the whole row, including the 12dp
    // inset. They share one 12dp corner shape so the outline follows the fill.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF09172C), RoundedCornerShape(12.dp))
            .border(1.dp, LoginColors.steel.copy(alpha = .45f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 12.dp)
            .testTag("events-compact-empty"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HomeSymbolIcon(HomeSymbol.EVENTI, Modifier.size(19.dp), LoginColors.electric)
        Spacer(Modifier.width(11.dp))
        // weight(1f) gives the text column whatever width is left after the 19dp icon and 11dp
        // spacer, so long text wraps instead of pushing past the row's edge.
        Column(modifier = Modifier.weight(1f)) {
            Label(title, style = typography.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(2.dp))
            Label(detail, style = typography.small.copy(color = LoginColors.gray))
        }
    }
}
