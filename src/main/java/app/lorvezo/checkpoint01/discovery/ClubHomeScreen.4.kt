package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.TicketShape
import app.lorvezo.checkpoint01.login.loginTypography
import app.lorvezo.checkpoint01.resources.Res
import app.lorvezo.checkpoint01.resources.home_master_event
import app.lorvezo.checkpoint01.resources.home_master_match
import org.jetbrains.compose.resources.painterResource

// Ticket-style destination card: artwork background, a gradient, a label and title,
// an optional subtitle, a footer pill with symbols and an optional overlay.
@Composable
private fun TicketDestination(
    label: String,
    title: String,
    subtitle: String,
    action: String,
    artwork: HomeArtwork,
    featured: Boolean,
    modifier: Modifier = Modifier,
    overlay: (@Composable BoxScope.() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val typography = loginTypography()
    // Clip comes before background and clickable so both the fill and the press indication stay
    // inside the ticket outline.
    Box(
        modifier
            .height(if (featured) 166.dp else 146.dp)
            .clip(TicketShape)
            .background(LoginColors.Night)
            .clickable(role = Role.Button, onClick = onClick)
    ) {
        // Only MATCH gets the match artwork; every other value falls back to the event image. The
        // image has no description, so accessibility services skip it.
        Image(
            painterResource(if (artwork == HomeArtwork.MATCH) Res.drawable.home_master_match else Res.drawable.home_master_event),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The scrim is darkest at the top (0.94 alpha) behind the label and title. It thins to
        // 0.16 at 63% of the height, then darkens again to 0.66 at the bottom behind the footer
        // pill.
        Box(
            Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0f to Color(0xFF061020).copy(alpha = .94f),
                    .28f to Color(0xFF061020).copy(alpha = .7f),
                    .63f to Color(0xFF061020).copy(alpha = .16f),
                    1f to LoginColors.Night.copy(alpha = .66f),
                )
            )
        )
        Column(Modifier.fillMaxSize().padding(10.dp, 10.dp)) {
            Label(
                label.uppercase(),
                typography.body.copy(color = LoginColors.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 14.sp),
            )
            Spacer(Modifier.height(6.dp))
            // A featured card is 20dp taller, which at default font scale fits one more 20sp title
            // line, so it allows 3 lines instead of 2.
            BasicText(
                title,
                Modifier.semantics { contentDescription = title },
                typography.heading.copy(color = LoginColors.White, fontSize = 18.sp, lineHeight = 20.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = if (featured) 3 else 2,
            )
            // A blank subtitle drops both the spacer and the text, so no 3dp gap is left above the
            // footer.
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                BasicText(
                    subtitle,
                    style = typography.body.copy(color = LoginColors.White, fontSize = 11.sp, lineHeight = 14.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // Takes all spare height so the footer pill always sits at the bottom, whatever the
            // title length.
            Spacer(Modifier.weight(1f))
            // Reserves a row of at least 48dp and centres the 32dp pill inside it.
            Box(Modifier.fillMaxWidth().heightIn(min = 48.dp), contentAlignment = Alignment.Center) {
                Row(
                    Modifier
                        .height(32.dp)
                        .widthIn(min = 102.dp)
                        .background(LoginColors.Deep, RoundedCornerShape(8.dp))
                        .border(1.dp, LoginColors.Electric.copy(alpha = .75f), RoundedCornerShape(8.dp))
                        .padding(horizontal = 9.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HomeSymbolIcon(
                        if (artwork == HomeArtwork.MATCH) HomeSymbol.CALENDAR else HomeSymbol.USERS,
                        Modifier.size(13.dp),
                        LoginColors.White,
                    )
                    Spacer(Modifier.width(5.dp))
                    Label(
                        action,
                        typography.body.copy(color = LoginColors.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 15.sp),
                    )
                    Spacer(Modifier.width(5.dp))
                    HomeSymbolIcon(HomeSymbol.ARROW, Modifier.size(11.dp), LoginColors.White)
                }
            }
        }
        // Drawn after the image, gradient and text so the steel outline sits on top of them. The
        // overlay comes last, above even this border, and gets BoxScope so it can align itself
        // within the card.
        Box(Modifier.matchParentSize().border(1.dp, LoginColors.Steel.copy(alpha = .84f), TicketShape))
        overlay?.invoke(this)
    }
}
