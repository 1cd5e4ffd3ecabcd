package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography

private enum class Destination(val title: String) {
    HOME("Home"),
    EVENTI("Eventi"),
    NOTIFICHE("Notifiche"),
    NOTIZIE("Notizie"),
    CALENDARIO("Calendario"),
    CLUB("Club"),
    AVVISO("Avviso")
}

private enum class HomeSymbol {
    NOTIFICATION,
    ARROW_RIGHT,
    HOME,
    ACTIVITY,
    DRIVING,
    CHAT,
    FAVORITE,
    PROFILE,
    EVENTI,
    NOTIZIE,
    CLUB,
    CALENDARIO,
    PEOPLE,
    PLACE,
    WRENCH,
    INSURANCE
}

@Composable
private fun BottomNavigation(current: Destination, onSelect: (Destination) -> Unit) {
    val typography = loginTypography()
    // Only these four destinations get a tab. Calendario, Avviso and Notifiche have none and
    // highlight Home instead.
    val items = listOf(
        Triple(Destination.HOME, "Home", HomeSymbol.HOME),
        Triple(Destination.EVENTI, "Eventi", HomeSymbol.EVENTI),
        Triple(Destination.NOTIZIE, "Notizie", HomeSymbol.NOTIZIE),
        Triple(Destination.CLUB, "Club", HomeSymbol.CLUB)
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LoginColors.night)
            .border(1.dp, LoginColors.steel.copy(alpha = .45f))
            .padding(horizontal = 4.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        items.forEach { (destination, title, symbol) ->
            // Calendar, notice and notification screens keep the Home tab highlighted.
            val selected = current == destination || (current == Destination.CALENDARIO && destination == Destination.HOME) || (current == Destination.AVVISO && destination == Destination.HOME) || (current == Destination.NOTIFICHE && destination == Destination.HOME)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 58.dp)
                    .clickable(role = Role.Tab) { onSelect(destination) }
                    .testTag("home-nav-${title.lowercase()}")
                    .semantics { contentDescription = "Apri $title" }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                HomeSymbolIcon(symbol, tint = if (selected) LoginColors.electric else LoginColors.gray)
                Spacer(Modifier.height(3.dp))
                Label(title, typography.body.copy(color = if (selected) LoginColors.white else LoginColors.gray, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, lineHeight = 16.sp))
                Spacer(Modifier.height(3.dp))
                // Drawn on every tab. When unselected it uses the row's own background colour, so
                // it stays invisible but keeps each tab the same height whether selected or not.
                Box(Modifier.width(22.dp).height(2.dp).background(if (selected) LoginColors.electric else LoginColors.night))
            }
        }
    }
}
