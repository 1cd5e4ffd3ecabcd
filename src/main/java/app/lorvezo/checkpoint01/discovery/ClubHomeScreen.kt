/*
 * Builds the club home screen in Compose from the account state. The home payload arrives as loose
 * maps, and the typed club and football snapshots take precedence over it when they are present.
 * ClubHomeScreen keeps the current destination, football tab and president draft-flow flags in
 * state remembered per club id. It renders a header, the body for the chosen destination, a bottom
 * tab bar, and, for presidents, a menu, a draft picker and an editor. Smaller private composables
 * draw the panels, ticket cards, news cards, match and standings rows, and line icons laid out on
 * a 24-unit grid. Public relay functions pass their arguments through private wrappers to
 * ClubHomeScreen without changing them.
 */
package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.LorveZoBackHandler
import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.account.ClubSnapshot
import app.lorvezo.checkpoint01.account.FootballMatch
import app.lorvezo.checkpoint01.account.FootballSnapshot
import app.lorvezo.checkpoint01.account.FootballStanding
import app.lorvezo.checkpoint01.account.PresidentEventCommand
import app.lorvezo.checkpoint01.account.PresidentEventDraft
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.TicketShape
import app.lorvezo.checkpoint01.login.loginTypography
import app.lorvezo.checkpoint01.resources.Res
import app.lorvezo.checkpoint01.resources.home_master_event
import app.lorvezo.checkpoint01.resources.home_master_match
import kotlinx.coroutines.CancellationException
import org.jetbrains.compose.resources.painterResource

/**
 * Draws a HomeSymbol as strokes and circles on a Canvas of the given size, with 24.dp as the
 * default. The grid is scaled to the shorter side of the canvas and anchored at its top-left
 * corner, so a non-square modifier leaves empty space on the longer side. For example, a 24 dp
 * icon at density 2 measures 48 px, giving a scale of 2 px per grid unit.
 */
@Composable
private fun HomeSymbolIcon(
    symbol: HomeSymbol,
    modifier: Modifier = Modifier.size(24.dp),
    tint: Color = LoginColors.gray,
) {
    // The draw lambda is remembered with symbol and tint as keys, so recomposition reuses the same
    // lambda until one of them changes. Every value the lambda reads besides those two comes from
    // the draw scope at draw time.
    Canvas(
        modifier = modifier,
        onDraw = remember(symbol, tint) {
            {
                // Symbols are laid out on a 24x24 grid scaled to the canvas.
                val scale = size.minDimension / 24f
                // The stroke width scales with the icon at 1.8 grid units. A 13 dp footer icon at
                // density 1 has a scale of about 0.54, which gives a stroke of roughly 0.98 px.
                val stroke = 1.8f * scale
                // EVENTI and CALENDAR share one drawing. Each other symbol has its own branch,
                // built from segments, frames, circles and arcs in grid coordinates.
                when (symbol) {
                    // House: a roof from (3,11) up to the peak at (12,3) and down to (21,11),
                    // walls at x=5 and x=19 from y=10 to the base at y=21, and a door from x=10 to
                    // x=14 rising to y=14.
                    HomeSymbol.HOME -> {
                        drawSegment(tint, stroke, scale, 3f, 11f, 12f, 3f)
                        drawSegment(tint, stroke, scale, 12f, 3f, 21f, 11f)
                        drawSegment(tint, stroke, scale, 5f, 10f, 5f, 21f)
                        drawSegment(tint, stroke, scale, 19f, 10f, 19f, 21f)
                        drawSegment(tint, stroke, scale, 5f, 21f, 19f, 21f)
                        drawSegment(tint, stroke, scale, 10f, 21f, 10f, 14f)
                        drawSegment(tint, stroke, scale, 10f, 14f, 14f, 14f)
                        drawSegment(tint, stroke, scale, 14f, 14f, 14f, 21f)
                    }
                    // Calendar: an 18 by 16 frame from (3,5) to (21,21) with a divider at y=10.
                    // Two binding rings run from y=3 to y=7, crossing the top edge of the frame,
                    // followed by three short day dashes on two rows.
                    HomeSymbol.EVENTI, HomeSymbol.CALENDAR -> {
                        drawFrame(tint, scale, stroke, 3f, 5f, 18f, 16f)
                        drawSegment(tint, stroke, scale, 3f, 10f, 21f, 10f)
                        drawSegment(tint, stroke, scale, 8f, 3f, 8f, 7f)
                        drawSegment(tint, stroke, scale, 16f, 3f, 16f, 7f)
                        drawSegment(tint, stroke, scale, 8f, 14f, 11f, 14f)
                        drawSegment(tint, stroke, scale, 14f, 14f, 17f, 14f)
                        drawSegment(tint, stroke, scale, 8f, 18f, 11f, 18f)
                    }
                    // Page: a 16 by 18 frame from (4,3) to (20,21) holding three text lines at
                    // y=8, 12 and 16. The last line is shorter, running from x=7 to x=12.
                    HomeSymbol.NOTIZIE -> {
                        drawFrame(tint, scale, stroke, 4f, 3f, 16f, 18f)
                        drawSegment(tint, stroke, scale, 7f, 8f, 17f, 8f)
                        drawSegment(tint, stroke, scale, 7f, 12f, 17f, 12f)
                        drawSegment(tint, stroke, scale, 7f, 16f, 12f, 16f)
                    }
                    // Group: a larger head of radius 3 at (12,8) and two smaller heads at x=4 and
                    // x=20. Below them, a single stepped outline runs from (5,21) up through
                    // (9,15) and (15,15) back down to (19,21), and a baseline closes it.
                    HomeSymbol.CLUB -> {
                        drawCircle(tint, radius = 3f * scale, center = scaledOffset(scale, 12f, 8f), style = Stroke(stroke))
                        drawCircle(tint, radius = 2.2f * scale, center = scaledOffset(scale, 4f, 10f), style = Stroke(stroke))
                        drawCircle(tint, radius = 2.2f * scale, center = scaledOffset(scale, 20f, 10f), style = Stroke(stroke))
                        drawSegment(tint, stroke, scale, 5f, 21f, 5f, 18f)
                        drawSegment(tint, stroke, scale, 5f, 18f, 9f, 15f)
                        drawSegment(tint, stroke, scale, 9f, 15f, 15f, 15f)
                        drawSegment(tint, stroke, scale, 15f, 15f, 19f, 18f)
                        drawSegment(tint, stroke, scale, 19f, 18f, 19f, 21f)
                        drawSegment(tint, stroke, scale, 5f, 21f, 19f, 21f)
                    }
                    // Bell: in Compose, angles start at three o'clock and increase clockwise.
                    // Starting at 185 degrees and sweeping 170 degrees therefore traces the upper
                    // half of the 14 by 16 oval at (5,5), from its left side over the top to its
                    // right side.
                    HomeSymbol.BELL -> {
                        drawArc(
                            color = tint,
                            startAngle = 185f,
                            sweepAngle = 170f,
                            useCenter = false,
                            topLeft = scaledOffset(scale, 5f, 5f),
                            size = Size(14f * scale, 16f * scale),
                            style = Stroke(stroke),
                        )
                        // The rim sits at y=17, across the full width of the bell's oval from x=5
                        // to x=19.
                        drawSegment(tint, stroke, scale, 5f, 17f, 19f, 17f)
                        // No style is passed here, so this circle is filled with the default fill
                        // and draws a solid clapper dot, not a ring.
                        drawCircle(tint, radius = 1.2f * scale, center = scaledOffset(scale, 12f, 21f))
                    }
                    // Pin: an outer ring of radius 7 and an inner ring of radius 2.2, both centred
                    // at (12,9). Two lines run from (7,14) and (17,14) and meet at the tip
                    // (12,22).
                    HomeSymbol.LOCATION -> {
                        drawCircle(tint, radius = 7f * scale, center = scaledOffset(scale, 12f, 9f), style = Stroke(stroke))
                        drawCircle(tint, radius = 2.2f * scale, center = scaledOffset(scale, 12f, 9f), style = Stroke(stroke))
                        drawSegment(tint, stroke, scale, 7f, 14f, 12f, 22f)
                        drawSegment(tint, stroke, scale, 17f, 14f, 12f, 22f)
                    }
                    // Two people: heads of radius 2.5 at (9,8) and (17,8), with shoulder arcs of
                    // the same 190 to 350 degree span below them. The second arc box starts at
                    // x=12 and is 10 units wide against 13 for the first, so the two shoulders
                    // overlap between x=12 and x=15.
                    HomeSymbol.USERS -> {
                        drawCircle(tint, radius = 2.5f * scale, center = scaledOffset(scale, 9f, 8f), style = Stroke(stroke))
                        drawCircle(tint, radius = 2.5f * scale, center = scaledOffset(scale, 17f, 8f), style = Stroke(stroke))
                        drawArc(
                            color = tint,
                            startAngle = 190f,
                            sweepAngle = 160f,
                            useCenter = false,
                            topLeft = scaledOffset(scale, 2f, 13f),
                            size = Size(13f * scale, 9f * scale),
                            style = Stroke(stroke),
                        )
                        drawArc(
                            color = tint,
                            startAngle = 190f,
                            sweepAngle = 160f,
                            useCenter = false,
                            topLeft = scaledOffset(scale, 12f, 13f),
                            size = Size(10f * scale, 9f * scale),
                            style = Stroke(stroke),
                        )
                    }
                    // Right-pointing arrow: a shaft along y=12 from x=3 to x=21, with two head
                    // lines meeting at the tip (21,12).
                    HomeSymbol.ARROW -> {
                        drawSegment(tint, stroke, scale, 3f, 12f, 21f, 12f)
                        drawSegment(tint, stroke, scale, 14f, 5f, 21f, 12f)
                        drawSegment(tint, stroke, scale, 21f, 12f, 14f, 19f)
                    }
                    // Megaphone: a three-sided mouthpiece from x=3 to x=11 between y=10 and y=16,
                    // and a horn that widens from (11,10) and (11,16) to a vertical edge at x=20
                    // spanning y=5 to y=21. A handle runs from (7,16) down to (9,22).
                    HomeSymbol.MEGAPHONE -> {
                        drawSegment(tint, stroke, scale, 3f, 10f, 11f, 10f)
                        drawSegment(tint, stroke, scale, 3f, 10f, 3f, 16f)
                        drawSegment(tint, stroke, scale, 3f, 16f, 11f, 16f)
                        drawSegment(tint, stroke, scale, 11f, 10f, 20f, 5f)
                        drawSegment(tint, stroke, scale, 20f, 5f, 20f, 21f)
                        drawSegment(tint, stroke, scale, 20f, 21f, 11f, 16f)
                        drawSegment(tint, stroke, scale, 7f, 16f, 9f, 22f)
                    }
                    // Back arrow: the mirror of ARROW, with its tip at (5,12) and head lines
                    // reaching back to (12,5) and (12,19).
                    HomeSymbol.BACK -> {
                        drawSegment(tint, stroke, scale, 19f, 12f, 5f, 12f)
                        drawSegment(tint, stroke, scale, 5f, 12f, 12f, 5f)
                        drawSegment(tint, stroke, scale, 5f, 12f, 12f, 19f)
                    }
                }
            }
        },
    )
}

// Draws a line between two symbol-grid points, scaled by the cell size.
private fun DrawScope.drawSegment(
    col: Color,
    strokeW: Float,
    cell: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
) {
    // Both endpoints are multiplied by the cell size, so grid point (3,11) at a cell of 2 becomes
    // pixel (6,22). The default butt cap does not extend lines past their endpoints, so joined
    // segments meet without rounding.
    drawLine(
        color = col,
        start = scaledOffset(cell, x1, y1),
        end = scaledOffset(cell, x2, y2),
        strokeWidth = strokeW,
    )
}

// Draws an outlined rounded rectangle whose position, size and corner are given in grid units.
private fun DrawScope.drawFrame(
    col: Color,
    cell: Float,
    strokeW: Float,
    xSym: Float,
    ySym: Float,
    wSym: Float,
    hSym: Float,
    cornerSym: Float = 2f,
) {
    // A stroke is centred on the path, so half the stroke width falls outside the frame. A frame
    // at x=3 with a 1.8-unit stroke covers x=2.1 to x=3.9 on its left edge. The default corner
    // radius is 2 grid units.
    drawRoundRect(
        color = col,
        topLeft = scaledOffset(cell, xSym, ySym),
        size = Size(wSym * cell, hSym * cell),
        cornerRadius = CornerRadius(cornerSym * cell),
        style = Stroke(width = strokeW),
    )
}

/**
 * A text button whose whole box, at least 48 dp tall, is clickable with the Button role. The label
 * uses the small style in white and semibold, whatever text it receives.
 */
@Composable
private fun PressableText(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val type = loginTypography()
    // clickable is placed before padding, so the 8 dp horizontal and 12 dp vertical padding belong
    // to the tap target, not only the label.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Label(
            text = label,
            style = type.small.copy(
                color = LoginColors.white,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * A bordered column card used by most bodies on this screen. The background and the border share
 * one 16 dp rounded shape, and padding comes last, so every caller's content sits 16 dp inside the
 * border. Content runs in a ColumnScope, so callers can use weight.
 */
@Composable
private fun StandardPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first in the chain. Size or test-tag modifiers passed in
    // therefore apply outside the background, border and padding added here.
    Column(
        modifier = modifier
            .background(LoginColors.night, RoundedCornerShape(16.dp))
            .border(
                1.dp,
                LoginColors.steel.copy(alpha = 0.8f),
                RoundedCornerShape(16.dp),
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

// Full-width panel with a title and a muted detail line.
@Composable
private fun EmptyState(title: String, detail: String, modifier: Modifier = Modifier) {
    val typography = loginTypography()
    // fillMaxWidth is appended to the caller's modifier, so an empty state always spans the
    // available width, even when a narrower modifier is passed.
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
    // A lighter, 12 dp rounded variant of the panel look. The test tag sits at the end of the
    // chain so tests find this row under one fixed tag.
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
        // The text column gets weight 1f, so it takes whatever width remains after the 19 dp icon
        // and the 11 dp gap. Long detail text then wraps there and does not push the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Label(title, style = typography.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
            Spacer(Modifier.height(2.dp))
            Label(detail, style = typography.small.copy(color = LoginColors.gray))
        }
    }
}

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
    // A tappable card that stacks its layers in a Box: cropped artwork, a gradient scrim, a text
    // column with a footer pill, a border and an optional overlay. Later children are drawn above
    // earlier ones.
    val typography = loginTypography()
    // The card is 166 dp tall when featured and 146 dp otherwise. It is clipped to TicketShape
    // before the background and clickable, so drawing is bounded by that outline.
    Box(
        modifier
            .height(if (featured) 166.dp else 146.dp)
            .clip(TicketShape)
            .background(LoginColors.Night)
            .clickable(role = Role.Button, onClick = onClick)
    ) {
        // MATCH selects the match artwork, and any other HomeArtwork selects the event artwork.
        // The null content description keeps the image out of accessibility, and Crop fills the
        // card, trimming any overflow.
        Image(
            painterResource(if (artwork == HomeArtwork.MATCH) Res.drawable.home_master_match else Res.drawable.home_master_event),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The scrim covers the card through matchParentSize. Its opacity is 0.94 at the top, 0.7
        // at 28 percent, 0.16 at 63 percent and 0.66 at the bottom, so the label and title at the
        // top and the pill at the bottom stay readable over the artwork.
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
            // The content description carries the full title, so accessibility reads it even when
            // the visible text is cut with an ellipsis. Featured cards allow 3 title lines, and
            // others allow 2.
            BasicText(
                title,
                Modifier.semantics { contentDescription = title },
                typography.heading.copy(color = LoginColors.White, fontSize = 18.sp, lineHeight = 20.sp),
                overflow = TextOverflow.Ellipsis,
                maxLines = if (featured) 3 else 2,
            )
            // When the subtitle is blank it is left out entirely, together with its 3 dp spacer,
            // so the title sits directly above the flexible space.
            if (subtitle.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                BasicText(
                    subtitle,
                    style = typography.body.copy(color = LoginColors.White, fontSize = 11.sp, lineHeight = 14.sp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            // The weighted spacer takes all leftover height in the fixed-height card and pushes
            // the pill band to the bottom.
            Spacer(Modifier.weight(1f))
            // This band is at least 48 dp tall and centres the 32 dp pill inside it. The pill has
            // no click handler of its own, so a tap anywhere on the card runs onClick.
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
                    // The pill's leading icon follows the artwork: CALENDAR for MATCH cards and
                    // USERS for any other. The ARROW icon always ends the row.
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
        // The border is drawn in its own box after the text, so it lies over the artwork and
        // scrim. It uses TicketShape, so it traces the same outline as the clip.
        Box(Modifier.matchParentSize().border(1.dp, LoginColors.Steel.copy(alpha = .84f), TicketShape))
        // The overlay runs last, in the card's BoxScope, so it can align itself inside the card
        // and is drawn above everything else. When it is null, nothing is added.
        overlay?.invoke(this)
    }
}

// The card is only clickable when the notice has non-blank text.
@Composable private fun VenueHomeCard(
    notice: Map<*, *>?,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit,
) {
    val type = loginTypography()
    // Reads the "text" key from the notice and trims it. A null notice, a missing key or a value
    // that is not a String each become an empty string, and so does text made only of whitespace.
    val text = (notice?.get("text") as? String)?.trim().orEmpty()
    val published = notice != null && text.isNotBlank()
    StandardPanel(
        modifier = modifier
            .testTag("home-venue-notice")
            .then(if (published) Modifier.clickable(role = Role.Button, onClick = onOpen) else Modifier),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HomeSymbolIcon(
                HomeSymbol.MEGAPHONE,
                Modifier.size(22.dp),
                LoginColors.Electric,
            )
            Spacer(Modifier.width(8.dp))
            Label("AVVISO SEDE", style = type.small.copy(color = LoginColors.White, fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
            // The chevron appears only when the card can be opened, which marks it as tappable.
            if (published) Label("\u203a", style = type.heading.copy(fontSize = 20.sp))
        }
        Spacer(Modifier.height(12.dp))
        // A published notice shows its trimmed text. Otherwise a fixed title and hint take its
        // place, and the card opens nothing.
        if (published) Label(text, style = type.body.copy(fontSize = 14.sp, lineHeight = 20.sp))
        else {
            Label("Nessuna comunicazione pubblicata", style = type.heading.copy(fontSize = 20.sp, lineHeight = 24.sp))
            Spacer(Modifier.height(4.dp))
            Label("Gli aggiornamenti della tua sede compariranno qui.", style = type.small.copy(color = LoginColors.Gray))
        }
    }
}

@Composable
private fun EditorialNewsCard(
    card: Map<*, *>,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onOpenUrl: (String) -> Unit
) {
    val type=loginTypography()
    // The title is read as a String and trimmed. Non-String values count as empty, just like a
    // missing key.
    val title=((card["title"] as? String) ?: "").trim()
    // A card without a title emits nothing at all, so it takes no space. A spacer that the caller
    // places after it is still emitted.
    if(title.isBlank()) return
    val source=((card["source"] as? String) ?: "").trim()
    val date=((card["published_at"] as? String) ?: "").trim()
    // Only plain https links without user info or whitespace are opened.
    val target=((card["url"] as? String) ?: "").trim().takeIf{
        it.startsWith("https://") && !it.contains('@') && it.none{c->c.isWhitespace()}
    }
    val shape=RoundedCornerShape(14.dp)
    // target is null for a link that is missing, not https, contains an "@" anywhere, or contains
    // whitespace. In each of those cases the card has no click handler, and the open hint below is
    // hidden too.
    val clickModifier=if(target==null) Modifier else Modifier.clickable(role=Role.Button){onOpenUrl(target)}
    // The card is clipped to its 14 dp shape before the background, border and click handler, so
    // the click feedback stays inside the rounded outline. Padding comes last, which keeps it
    // inside the tap area.
    Row(modifier=modifier.clip(shape).background(Color(0xFF0C192D)).border(1.dp,LoginColors.steel.copy(alpha=.52f),shape).then(clickModifier).padding(9.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){
        // The thumbnail is 46 by 100 dp in compact cards and 68 by 86 dp otherwise, with the news
        // icon centred on a vertical gradient.
        Box(Modifier.size(if(compact)46.dp else 68.dp,if(compact)100.dp else 86.dp).clip(RoundedCornerShape(8.dp)).background(
            Brush.verticalGradient(listOf(Color(0xFF16396A),Color(0xFF08172E)))
        ),Alignment.Center){
            HomeSymbolIcon(HomeSymbol.NOTIZIE,Modifier.size(25.dp),LoginColors.gray)
        }
        Spacer(Modifier.width(8.dp))
        Column(
            modifier=Modifier.weight(1f),
            verticalArrangement=Arrangement.Top,
            horizontalAlignment=Alignment.Start
        ){
            // The source line and its 4 dp spacer appear only when the trimmed source is
            // non-blank.
            if(source.isNotBlank()){
                BasicText(source,style=type.metadata.copy(fontSize=11.sp,lineHeight=14.sp))
                Spacer(Modifier.height(4.dp))
            }
            // The content description holds the full title, since visible lines are capped: 4
            // lines at 12 sp for compact cards, 6 lines at 14 sp otherwise.
            BasicText(
                title,
                modifier=Modifier.semantics{contentDescription=title},
                style=type.body.copy(fontSize=if(compact)12.sp else 14.sp,fontWeight=FontWeight.SemiBold,lineHeight=if(compact)16.sp else 19.sp),
                maxLines=if(compact)4 else 6,
                overflow=TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(6.dp))
            // The date is shown exactly as received after trimming, with no parsing, on a single
            // line that ends in an ellipsis if it overflows.
            if(date.isNotBlank()){
                BasicText(
                    date,
                    style=type.metadata.copy(fontSize=11.sp,lineHeight=14.sp),
                    maxLines=1,
                    overflow=TextOverflow.Ellipsis
                )
            }
            // The open hint follows the same target check as the click handler, so it appears
            // exactly when a tap would open the link.
            if(target!=null){
                Spacer(Modifier.height(4.dp))
                Label("Apri ↗",type.small.copy(color=LoginColors.white,fontSize=11.sp,fontWeight=FontWeight.SemiBold,lineHeight=14.sp))
            }
        }
    }
}

@Composable
private fun BottomNavigation(current: Destination, onSelect: (Destination) -> Unit) {
    val typography = loginTypography()
    // The list order sets the left-to-right order of the tabs. Each title also forms the test tag,
    // for example "home-nav-eventi", and the spoken label "Apri Eventi".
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
            // Each tab gets weight 1f, so all four share the row width equally. A tap calls
            // onSelect even when that tab is already selected.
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
                // The indicator bar is always laid out. On unselected tabs it is painted in the
                // bar's background colour, so selecting a tab does not shift the labels.
                Box(Modifier.width(22.dp).height(2.dp).background(if (selected) LoginColors.electric else LoginColors.night))
            }
        }
    }
}

private fun readDestination(state: MutableState<Destination>): Destination = state.value

private fun writeDestination(state: MutableState<Destination>, destination: Destination) {
    state.value = destination
}

private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readDraft(state: MutableState<PresidentEventDraft>): PresidentEventDraft = state.value

private fun writeDraft(state: MutableState<PresidentEventDraft>, draft: PresidentEventDraft) {
    state.value = draft
}

private fun readDrafts(state: MutableState<List<PresidentEventDraft>>): List<PresidentEventDraft> = state.value

private fun writeDrafts(state: MutableState<List<PresidentEventDraft>>, list: List<PresidentEventDraft>) {
    state.value = list
}

private fun navigateHome(onAlreadyHome: () -> Unit, state: MutableState<Destination>): Unit {
    if (readDestination(state) == Destination.HOME) onAlreadyHome() else writeDestination(state, Destination.HOME)
}

private fun selectText(text: String, state: MutableState<String>): Unit {
    writeText(state, text)
}

// Point at the given fractions of the icon's extent.
private fun scaledOffset(scale: Float, x: Float, y: Float): Offset =
    Offset(x * scale, y * scale)

/**
 * Forwards every argument unchanged, through a private wrapper, to ClubHomeScreen. Here the
 * football snapshot, the club snapshot and both error strings are non-null types, so
 * ClubHomeScreen's null fallbacks for those values are not reached from this entry point.
 */
@Composable
fun clubHomeScreenRelay1(
    state: AccountViewState,
    onRefresh: () -> Unit,
    onChangeClub: () -> Unit,
    onRequestExit: () -> Unit,
    presidentEnabled: Boolean,
    onLoadEventDrafts: suspend () -> List<PresidentEventDraft>,
    onCreateEventDraft: suspend (PresidentEventCommand) -> PresidentEventDraft,
    onEditEventDraft: suspend (String, PresidentEventCommand) -> PresidentEventDraft,
    snapshot: FootballSnapshot,
    footballError: String,
    onFootballRefresh: () -> Unit,
    clubSnapshot: ClubSnapshot,
    clubSnapshotError: String,
    clubSnapshotStale: Boolean,
    onClubSnapshotRefresh: () -> Unit
): Unit = clubHomeScreenWrapper47(
    state,
    onRefresh,
    onChangeClub,
    onRequestExit,
    presidentEnabled,
    onLoadEventDrafts,
    onCreateEventDraft,
    onEditEventDraft,
    snapshot,
    footballError,
    onFootballRefresh,
    clubSnapshot,
    clubSnapshotError,
    clubSnapshotStale,
    onClubSnapshotRefresh
)

/**
 * Same contract as the first relay, passing through a different private wrapper to the same
 * ClubHomeScreen call with identical arguments.
 */
@Composable
fun clubHomeScreenRelay2(
    state: AccountViewState,
    onRefresh: () -> Unit,
    onChangeClub: () -> Unit,
    onRequestExit: () -> Unit,
    presidentEnabled: Boolean,
    onLoadEventDrafts: suspend () -> List<PresidentEventDraft>,
    onCreateEventDraft: suspend (PresidentEventCommand) -> PresidentEventDraft,
    onEditEventDraft: suspend (String, PresidentEventCommand) -> PresidentEventDraft,
    snapshot: FootballSnapshot,
    footballError: String,
    onFootballRefresh: () -> Unit,
    clubSnapshot: ClubSnapshot,
    clubSnapshotError: String,
    clubSnapshotStale: Boolean,
    onClubSnapshotRefresh: () -> Unit
): Unit = clubHomeScreenWrapper48(
    state,
    onRefresh,
    onChangeClub,
    onRequestExit,
    presidentEnabled,
    onLoadEventDrafts,
    onCreateEventDraft,
    onEditEventDraft,
    snapshot,
    footballError,
    onFootballRefresh,
    clubSnapshot,
    clubSnapshotError,
    clubSnapshotStale,
    onClubSnapshotRefresh
)

/**
 * Same contract as the other relays. It reaches ClubHomeScreen through its own private wrapper and
 * passes the same fifteen arguments in the same order.
 */
@Composable
fun clubHomeScreenRelay3(
    state: AccountViewState,
    onRefresh: () -> Unit,
    onChangeClub: () -> Unit,
    onRequestExit: () -> Unit,
    presidentEnabled: Boolean,
    onLoadEventDrafts: suspend () -> List<PresidentEventDraft>,
    onCreateEventDraft: suspend (PresidentEventCommand) -> PresidentEventDraft,
    onEditEventDraft: suspend (String, PresidentEventCommand) -> PresidentEventDraft,
    snapshot: FootballSnapshot,
    footballError: String,
    onFootballRefresh: () -> Unit,
    clubSnapshot: ClubSnapshot,
    clubSnapshotError: String,
    clubSnapshotStale: Boolean,
    onClubSnapshotRefresh: () -> Unit
): Unit = clubHomeScreenWrapper160(
    state,
    onRefresh,
    onChangeClub,
    onRequestExit,
    presidentEnabled,
    onLoadEventDrafts,
    onCreateEventDraft,
    onEditEventDraft,
    snapshot,
    footballError,
    onFootballRefresh,
    clubSnapshot,
    clubSnapshotError,
    clubSnapshotStale,
    onClubSnapshotRefresh
)

@Composable
private fun bottomNavigationWrapper(destination: Destination, onSelect: (Destination) -> Unit): Unit {
    BottomNavigation(destination, onSelect)
}

@Composable
private fun clubHomeScreenWrapper160(
    state: AccountViewState,
    onRefresh: () -> Unit,
    onChangeClub: () -> Unit,
    onRequestExit: () -> Unit,
    presidentEnabled: Boolean,
    onLoadEventDrafts: suspend () -> List<PresidentEventDraft>,
    onCreateEventDraft: suspend (PresidentEventCommand) -> PresidentEventDraft,
    onEditEventDraft: suspend (String, PresidentEventCommand) -> PresidentEventDraft,
    snapshot: FootballSnapshot,
    footballError: String,
    onFootballRefresh: () -> Unit,
    clubSnapshot: ClubSnapshot,
    clubSnapshotError: String,
    clubSnapshotStale: Boolean,
    onClubSnapshotRefresh: () -> Unit
): Unit {
    // Arguments are passed by position in declaration order. onRefresh, onChangeClub and
    // onRequestExit share the same function type, so swapping two of them would still compile
    // while wiring the wrong action.
    ClubHomeScreen(
        state,
        onRefresh,
        onChangeClub,
        onRequestExit,
        presidentEnabled,
        onLoadEventDrafts,
        onCreateEventDraft,
        onEditEventDraft,
        snapshot,
        footballError,
        onFootballRefresh,
        clubSnapshot,
        clubSnapshotError,
        clubSnapshotStale,
        onClubSnapshotRefresh
    )
}

@Composable
private fun clubHomeScreenWrapper47(
    state: AccountViewState,
    onRefresh: () -> Unit,
    onChangeClub: () -> Unit,
    onRequestExit: () -> Unit,
    presidentEnabled: Boolean,
    onLoadEventDrafts: suspend () -> List<PresidentEventDraft>,
    onCreateEventDraft: suspend (PresidentEventCommand) -> PresidentEventDraft,
    onEditEventDraft: suspend (String, PresidentEventCommand) -> PresidentEventDraft,
    snapshot: FootballSnapshot,
    footballError: String,
    onFootballRefresh: () -> Unit,
    clubSnapshot: ClubSnapshot,
    clubSnapshotError: String,
    clubSnapshotStale: Boolean,
    onClubSnapshotRefresh: () -> Unit
): Unit {
    ClubHomeScreen(
        state,
        onRefresh,
        onChangeClub,
        onRequestExit,
        presidentEnabled,
        onLoadEventDrafts,
        onCreateEventDraft,
        onEditEventDraft,
        snapshot,
        footballError,
        onFootballRefresh,
        clubSnapshot,
        clubSnapshotError,
        clubSnapshotStale,
        onClubSnapshotRefresh
    )
}

@Composable
private fun clubHomeScreenWrapper48(
    state: AccountViewState,
    onRefresh: () -> Unit,
    onChangeClub: () -> Unit,
    onRequestExit: () -> Unit,
    presidentEnabled: Boolean,
    onLoadEventDrafts: suspend () -> List<PresidentEventDraft>,
    onCreateEventDraft: suspend (PresidentEventCommand) -> PresidentEventDraft,
    onEditEventDraft: suspend (String, PresidentEventCommand) -> PresidentEventDraft,
    snapshot: FootballSnapshot,
    footballError: String,
    onFootballRefresh: () -> Unit,
    clubSnapshot: ClubSnapshot,
    clubSnapshotError: String,
    clubSnapshotStale: Boolean,
    onClubSnapshotRefresh: () -> Unit
): Unit {
    ClubHomeScreen(
        state,
        onRefresh,
        onChangeClub,
        onRequestExit,
        presidentEnabled,
        onLoadEventDrafts,
        onCreateEventDraft,
        onEditEventDraft,
        snapshot,
        footballError,
        onFootballRefresh,
        clubSnapshot,
        clubSnapshotError,
        clubSnapshotStale,
        onClubSnapshotRefresh
    )
}

@Composable
private fun compactEventEmptyStateWrapper(title: String, detail: String): Unit {
    CompactEventEmptyState(title, detail)
}

@Composable
private fun editorialNewsCardWrapper21(card: Map<*, *>, compact: Boolean, modifier: Modifier, onOpenUrl: (String) -> Unit): Unit {
    EditorialNewsCard(card, compact, modifier, onOpenUrl)
}

@Composable
private fun editorialNewsCardWrapper31(card: Map<*, *>, compact: Boolean, modifier: Modifier, onOpenUrl: (String) -> Unit): Unit {
    EditorialNewsCard(card, compact, modifier, onOpenUrl)
}

@Composable
private fun emptyStateWrapper(title: String, detail: String, modifier: Modifier): Unit {
    EmptyState(title, detail, modifier)
}

@Composable
private fun footballMatchPanelWrapper(match: FootballMatch, modifier: Modifier): Unit {
    FootballMatchPanel(match, modifier)
}

@Composable
private fun footballStandingPanelWrapper(standing: FootballStanding, modifier: Modifier): Unit {
    FootballStandingPanel(standing, modifier)
}

@Composable
private fun homeSymbolIconWrapper(symbol: HomeSymbol, modifier: Modifier, tint: Color): Unit {
    HomeSymbolIcon(symbol, modifier, tint)
}

@Composable
private fun pressableTextWrapper(text: String, modifier: Modifier, onClick: () -> Unit): Unit {
    PressableText(text, modifier, onClick)
}

@Composable
private fun standardPanelWrapper(modifier: Modifier, content: @Composable ColumnScope.() -> Unit): Unit {
    StandardPanel(modifier, content)
}

@Composable
private fun ticketDestinationWrapper(
    label: String,
    title: String,
    subtitle: String,
    action: String,
    artwork: HomeArtwork,
    featured: Boolean,
    modifier: Modifier,
    overlay: @Composable BoxScope.() -> Unit,
    onClick: () -> Unit
): Unit = TicketDestination(label, title, subtitle, action, artwork, featured, modifier, overlay, onClick)

@Composable
private fun venueHomeCardWrapper(notice: Map<*, *>, modifier: Modifier, onOpen: () -> Unit): Unit {
    VenueHomeCard(notice, modifier, onOpen)
}

// Match card: competition and date, title, score or kickoff time, optional round and status.
@Composable
private fun FootballMatchPanel(
    match: FootballMatch,
    modifier: Modifier = Modifier,
) {
    // A match card: the competition and date, the title, the score or kickoff time, an optional
    // round and the status.
    val type = loginTypography()
    StandardPanel(modifier = modifier.fillMaxWidth()) {
        Label("${match.competitionLabel} · ${match.dateLabel}", type.small.copy(color = LoginColors.Gray))
        Spacer(Modifier.height(8.dp))
        Label(match.title, type.heading.copy(fontSize = 19.sp, lineHeight = 23.sp))
        Spacer(Modifier.height(8.dp))
        // The score is shown whenever scoreLabel is non-null, even if it is empty. Without a
        // score, a confirmed kickoff shows the device-formatted time, and an unconfirmed one shows
        // a placeholder.
        Label(
            text = match.scoreLabel ?: if (match.kickoffConfirmed) footballKickoffForDevice(match) else "Orario da confermare",
            style = type.body.copy(color = LoginColors.White, fontWeight = FontWeight.SemiBold),
        )
        // The round line and its spacer are shown only when the round is neither null nor blank.
        if (!match.round.isNullOrBlank()) {
            Spacer(Modifier.height(5.dp))
            Label(match.round, type.small.copy(color = LoginColors.Gray))
        }
        Spacer(Modifier.height(5.dp))
        Label(match.status, type.small.copy(color = LoginColors.Gray))
    }
}

// Standings row: rank, team, games played and points.
@Composable
private fun FootballStandingPanel(
    standing: FootballStanding,
    modifier: Modifier = Modifier,
) {
    val type = loginTypography()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 45.dp)
            .background(LoginColors.Night, RoundedCornerShape(8.dp))
            .border(1.dp, LoginColors.Steel.copy(alpha = 0.65f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rank sits in a fixed 32 dp column and the team name takes weight 1f. Team names
        // therefore start at the same x position in every row of the table.
        Label(
            standing.rank.toString(),
            type.body.copy(color = LoginColors.Electric, fontWeight = FontWeight.SemiBold),
            modifier = Modifier.width(32.dp),
        )
        Label(standing.team, type.body.copy(color = LoginColors.White), modifier = Modifier.weight(1f))
        // A null games-played count is shown as a dash. Points are printed as received.
        Label("${standing.played ?: "–"} PG", type.small.copy(color = LoginColors.Gray))
        Spacer(Modifier.width(10.dp))
        Label(
            "${standing.points} pt",
            type.body.copy(color = LoginColors.White, fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * The club home screen. The defaults describe a member without president tools: no drafts are
 * loaded, and the default create and edit writers throw IllegalStateException through error(). A
 * caller that enables president mode must therefore supply real writers.
 */
@Composable
fun ClubHomeScreen(
    state: AccountViewState,
    onRefresh: () -> Unit,
    onChangeClub: () -> Unit,
    onRequestExit: () -> Unit,
    presidentEnabled: Boolean = false,
    onLoadEventDrafts: suspend () -> List<PresidentEventDraft> = { emptyList() },
    onCreateEventDraft: suspend (PresidentEventCommand) -> PresidentEventDraft = { error("no event writer") },
    onEditEventDraft: suspend (String, PresidentEventCommand) -> PresidentEventDraft = { _, _ -> error("no event writer") },
    snapshot: FootballSnapshot? = null,
    footballError: String? = null,
    onFootballRefresh: () -> Unit = {},
    clubSnapshot: ClubSnapshot? = null,
    clubSnapshotError: String? = null,
    clubSnapshotStale: Boolean = false,
    onClubSnapshotRefresh: () -> Unit = {},
) {
    // Without a home payload or a selected club, the function returns before composing anything.
    // The state, the back handler and the navigation bar below are then all skipped.
    val home = state.home ?: return
    val selectedClub = state.selectedClub ?: return
    val typography = loginTypography()
    val uriHandler = LocalUriHandler.current
    val content = home.content
    val club = content["club"] as? Map<*, *>
    // Name precedence: the club snapshot's name first, then a non-blank name from the content map,
    // then the selected club's name. With no snapshot and a blank map name, selectedClub.name is
    // used. A snapshot name is used even if it is blank, because only null falls through.
    val clubName = clubSnapshot?.name
        ?: (club?.get("name") as? String)?.takeIf(String::isNotBlank)
        ?: selectedClub.name
    val nextMatch = snapshot?.next
    // A present club snapshot is always preferred. Its next event is rebuilt as a map with the
    // same keys the content uses, so the code below reads both sources the same way. That map has
    // no "location" key, so the location subtitle and detail stay empty. If the snapshot has no
    // next event, the result is null and the content map is not consulted.
    val nextEvent = if (clubSnapshot != null) {
        clubSnapshot.nextEvent?.let {
            mapOf(
                "title" to it.title,
                "description" to it.description,
                "start_at" to it.startAt,
                "end_at" to it.endAt,
                "status" to it.status,
            )
        }
    } else {
        content["next_event"] as? Map<*, *>
    }
    val venueNotice = content["venue_notice"] as? Map<*, *>
    // A missing news entry, or one that is not a list, gives an empty list. Entries that are not
    // maps are dropped.
    val newsItems = (content["news"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }
    // Every piece of screen state is remembered with home.clubId as its key. Switching clubs
    // therefore returns to HOME on the "Partite" tab, closes all president overlays, and clears
    // the loaded drafts and the last save message.
    var destination by remember(home.clubId) { mutableStateOf(Destination.HOME) }
    var footballTab by remember(home.clubId) { mutableStateOf("Partite") }
    // Draft tools require both the caller's flag and a role exactly equal to "PRESIDENT". Either
    // condition alone is not enough.
    val canDraftEvents = presidentEnabled && home.role == "PRESIDENT"
    // The MutableState object itself is handed to PresidentEventsButton, while showEventMenu
    // delegates to the same object, so the button and the menu share a single flag.
    val presidentMenu = remember(home.clubId) { mutableStateOf(false) }
    var showEventMenu by presidentMenu
    var showDraftList by remember(home.clubId) { mutableStateOf(false) }
    var draftListLoading by remember(home.clubId) { mutableStateOf(false) }
    var draftListError by remember(home.clubId) { mutableStateOf<String?>(null) }
    var eventDrafts by remember(home.clubId) { mutableStateOf<List<PresidentEventDraft>>(emptyList()) }
    var editingDraft by remember(home.clubId) { mutableStateOf<PresidentEventDraft?>(null) }
    var showEventEditor by remember(home.clubId) { mutableStateOf(false) }
    var eventDraftResult by remember(home.clubId) { mutableStateOf<String?>(null) }

    // Loads the drafts each time the picker is opened.
    LaunchedEffect(showDraftList, home.clubId) {
        // The effect restarts whenever showDraftList or the club id changes. Closing the picker
        // therefore cancels a load still in flight. canDraftEvents is read but is not a key.
        if (!showDraftList || !canDraftEvents) return@LaunchedEffect
        // Loading is flagged and any earlier error is cleared before the call. eventDrafts keeps
        // its previous list until the new one arrives.
        draftListLoading = true
        draftListError = null
        try {
            eventDrafts = onLoadEventDrafts()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the picker ends the coroutine quietly
            // instead of showing the failure message.
            throw e
        } catch (e: Exception) {
            // Any other failure shows a fixed message, and eventDrafts keeps whatever list it held
            // before.
            draftListError = "Impossibile caricare le bozze autorizzate."
        } finally {
            // The finally block clears the loading flag on success, on failure and on cancellation
            // alike, so the picker never stays in its loading state.
            draftListLoading = false
        }
    }
    // Back returns to Home first, then asks to exit.
    LorveZoBackHandler(true) {
        // Every non-HOME destination, including the bottom tabs, goes back to HOME in one step.
        // onRequestExit is reached only from HOME.
        if (destination != Destination.HOME) {
            destination = Destination.HOME
        } else {
            onRequestExit()
        }
    }
    // The three detail destinations get a back-arrow header in place of the large title. The
    // bottom bar stays visible for them and keeps HOME highlighted.
    val isDetail = destination in setOf(Destination.CALENDARIO, Destination.NOTIFICHE, Destination.AVVISO)
    // This when is an expression, so it must cover every Destination. Adding a destination
    // requires a label here.
    val screenLabel = when (destination) {
        Destination.HOME -> "Home"
        Destination.EVENTI -> "Eventi"
        Destination.NOTIZIE -> "Notizie"
        Destination.CLUB -> "Club"
        Destination.CALENDARIO -> "Calendario Inter"
        Destination.NOTIFICHE -> "Notifiche"
        Destination.AVVISO -> "Avviso sede"
    }
    // Announced as the pane title, for example "Club " followed by the club name.
    val paneDescription =
        "$screenLabel $clubName"

    // The background is applied before the window-inset padding, so the gradient fills behind the
    // system bars while the content stays inside the safe area.
    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF06142F),
                        LoginColors.night,
                        LoginColors.night,
                    ),
                ),
            )
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .semantics { paneTitle = paneDescription }
            .testTag("lorvezo-canonical-home"),
    ) {
        // This box takes all the height left above the bottom bar, which keeps the bar fixed while
        // only the inner column scrolls.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Content is capped at 720 dp and centred by the parent's TopCenter alignment. One
            // scroll state serves every destination, so switching keeps the current offset,
            // bounded by the length of the new content.
            Column(
                Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            ) {
                if (isDetail) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The back arrow sets HOME directly. It has the same effect as the system
                        // back action from a detail screen.
                        Box(
                            Modifier
                                .size(48.dp)
                                .clickable(role = Role.Button) { destination = Destination.HOME }
                                .semantics { contentDescription = "Torna alla Home" },
                            contentAlignment = Alignment.Center,
                        ) {
                            HomeSymbolIcon(HomeSymbol.BACK, tint = LoginColors.white)
                        }
                        Label(
                            screenLabel,
                            typography.heading.copy(fontSize = 26.sp, lineHeight = 30.sp),
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                } else {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // A decorative arc and line sized from the header itself. On a 400 by 80
                        // px header the arc box runs from x=-100 to x=500 and is 136 px tall, so
                        // only part of the arc lies within the header. The Canvas is drawn before
                        // the Row, so the title sits on top.
                        Canvas(Modifier.matchParentSize()) {
                            drawArc(
                                color = LoginColors.electric.copy(alpha = 0.35f),
                                startAngle = 175f,
                                sweepAngle = 170f,
                                useCenter = false,
                                topLeft = Offset(-size.width * 0.25f, size.height * 0.04f),
                                size = Size(size.width * 1.5f, size.height * 1.70f),
                                style = Stroke(width = 1.6.dp.toPx()),
                            )
                            drawLine(
                                LoginColors.electric.copy(alpha = 0.22f),
                                Offset(size.width * 0.55f, 0f),
                                Offset(size.width, size.height * 0.82f),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 80.dp)
                                .padding(horizontal = 12.dp, vertical = 15.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // HOME shows the club name in capitals, and the other top-level tabs
                            // show their screen label in capitals. The heading role lets
                            // accessibility tools jump to it.
                            Label(
                                if (destination == Destination.HOME) clubName.uppercase() else screenLabel.uppercase(),
                                typography.heading.copy(fontSize = 28.sp, lineHeight = 32.sp),
                                Modifier
                                    .weight(1f)
                                    .semantics { heading() },
                            )
                            // The notifications bell appears only on HOME and opens the NOTIFICHE
                            // detail screen.
                            if (destination == Destination.HOME) {
                                Box(
                                    Modifier
                                        .size(48.dp)
                                        .clickable(role = Role.Button) { destination = Destination.NOTIFICHE }
                                        .semantics { contentDescription = "Apri notifiche" }
                                        .testTag("home-notifications"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    HomeSymbolIcon(HomeSymbol.BELL, tint = LoginColors.white)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }

                when (destination) {
                    Destination.HOME -> {
                        // Both cards share this flag. When either a match or an event exists, both
                        // become the taller featured size, which keeps the two halves of the row
                        // the same height.
                        val available = nextMatch != null || nextEvent != null
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The match subtitle joins the competition and the device-formatted
                            // kickoff whether or not the kickoff is confirmed. FootballMatchPanel
                            // checks that flag first. Tapping the card opens CALENDARIO.
                            TicketDestination(
                                label = "Prossima partita",
                                title = nextMatch?.title ?: "Partita non disponibile",
                                subtitle = nextMatch?.let {
                                    "${it.competitionLabel} · ${footballKickoffForDevice(it)}"
                                } ?: "",
                                action = "Calendario",
                                artwork = HomeArtwork.MATCH,
                                featured = available,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("home-next-match"),
                            ) { destination = Destination.CALENDARIO }
                            // A missing, blank or non-String event title falls back to "Nessun
                            // evento". The subtitle reads the "location" key and is empty when
                            // that key is absent.
                            TicketDestination(
                                label = "Prossimo evento",
                                title = (nextEvent?.get("title") as? String)?.takeIf(String::isNotBlank)
                                    ?: "Nessun evento",
                                subtitle = nextEvent?.get("location") as? String ?: "",
                                action = "Vedi eventi",
                                artwork = HomeArtwork.EVENT,
                                featured = available,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("home-next-event"),
                                overlay = if (canDraftEvents) {
                                    {
                                        // Given only to presidents. The button receives the shared
                                        // presidentMenu state, and the menu near the end of this
                                        // function opens once that state turns true.
                                        PresidentEventsButton(presidentMenu, nextEvent, typography)
                                    }
                                } else null,
                            ) { destination = Destination.EVENTI }
                        }
                        // The save message is set only by the editor's save callback below and
                        // cleared only when the club id changes. Once set, it stays under the
                        // cards across destination changes.
                        eventDraftResult?.let { result ->
                            Label(result, typography.small.copy(color = LoginColors.white), Modifier.testTag("president-draft-result"))
                            Spacer(Modifier.height(10.dp))
                        }
                        Spacer(Modifier.height(24.dp))
                        // This tap opens AVVISO. The card wires the click only when the notice
                        // text is non-blank.
                        VenueHomeCard(
                            venueNotice,
                            Modifier.fillMaxWidth(),
                        ) { destination = Destination.AVVISO }
                        Spacer(Modifier.height(24.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Label(
                                "NOTIZIE INTER",
                                typography.heading.copy(fontSize = 22.sp, lineHeight = 26.sp),
                                Modifier.weight(1f),
                            )
                            // Jumps straight to the NOTIZIE tab, the same destination as the
                            // bottom bar's news item.
                            PressableText("Vedi tutte ›") {
                                destination = Destination.NOTIZIE
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        if (newsItems.isEmpty()) {
                            StandardPanel(Modifier.fillMaxWidth().testTag("home-news-empty")) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    HomeSymbolIcon(
                                        HomeSymbol.NOTIZIE,
                                        modifier = Modifier.size(30.dp),
                                        tint = LoginColors.electric,
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    Column {
                                        Label(
                                            "Notizie non disponibili",
                                            typography.body.copy(fontWeight = FontWeight.SemiBold),
                                        )
                                        Spacer(Modifier.height(3.dp))
                                        Label(
                                            "Gli aggiornamenti nerazzurri compariranno qui.",
                                            typography.small.copy(color = LoginColors.gray),
                                        )
                                    }
                                }
                            }
                        } else {
                            // The horizontal scroll state is remembered inside the HOME branch.
                            // Leaving HOME discards it, so returning starts the row at its first
                            // card.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Test tags use the index in newsItems. A card skipped for a blank
                                // title emits nothing, so its index has no tag.
                                newsItems.forEachIndexed { index, item ->
                                    EditorialNewsCard(
                                        card = item,
                                        compact = true,
                                        modifier = Modifier
                                            .width(158.dp)
                                            .heightIn(min = 152.dp)
                                            .testTag("home-news-$index"),
                                    ) { uriHandler.openUri(it) }
                                }
                            }
                        }
                    }

                    // Only the single next event is listed under upcoming. The past section always
                    // shows a fixed placeholder.
                    Destination.EVENTI -> {
                        Label(
                            "Prossimi",
                            typography.heading.copy(fontSize = 22.sp),
                        )
                        Spacer(Modifier.height(12.dp))
                        if (nextEvent == null) {
                            CompactEventEmptyState(
                                title = "Nessun evento in programma",
                                detail = "I prossimi eventi del Club compariranno qui.",
                            )
                        } else {
                            StandardPanel(Modifier.fillMaxWidth()) {
                                // When the title is missing the panel still appears, with an empty
                                // title line above whatever details exist.
                                Label(
                                    nextEvent["title"] as? String ?: "",
                                    typography.heading.copy(fontSize = 22.sp),
                                )
                                // Details appear in a fixed order: start, location, description.
                                // Each is shown only when it is a non-blank String, and the start
                                // value is printed as received.
                                listOf("start_at", "location", "description").forEach { key ->
                                    val value = nextEvent[key] as? String
                                    if (!value.isNullOrBlank()) {
                                        Spacer(Modifier.height(8.dp))
                                        Label(value, typography.small.copy(color = LoginColors.gray))
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(18.dp))
                        Label(
                            "Passati",
                            typography.heading.copy(fontSize = 22.sp),
                        )
                        Spacer(Modifier.height(10.dp))
                        CompactEventEmptyState(
                            title = "Storico non disponibile",
                            detail = "Il servizio non espone ancora gli eventi passati.",
                        )
                    }

                    Destination.NOTIZIE -> {
                        if (newsItems.isEmpty()) {
                            EmptyState(
                                "Notizie non disponibili",
                                "La Home non riceve ancora notizie dal servizio dati.",
                            )
                        } else {
                            // Full-width cards in received order. Each is followed by a 12 dp
                            // spacer, even one that emitted nothing because its title was blank.
                            newsItems.forEachIndexed { index, item ->
                                EditorialNewsCard(
                                    card = item,
                                    compact = false,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("news-feed-$index"),
                                ) { uriHandler.openUri(it) }
                                Spacer(Modifier.height(12.dp))
                            }
                        }
                    }

                    Destination.CLUB -> {
                        StandardPanel(Modifier.fillMaxWidth()) {
                            Label(clubName, typography.heading.copy(fontSize = 24.sp))
                            Spacer(Modifier.height(8.dp))
                            Label(
                                selectedClub.locality,
                                typography.body.copy(color = LoginColors.gray),
                            )
                            Spacer(Modifier.height(20.dp))
                            Label(
                                "LA TUA APPARTENENZA",
                                typography.small.copy(fontWeight = FontWeight.SemiBold),
                            )
                            Spacer(Modifier.height(8.dp))
                            // The role label depends only on the role string, not on
                            // presidentEnabled. A president in a build with president mode
                            // disabled still sees the president text.
                            Label(
                                if (home.role == "PRESIDENT") "Presidente del Club" else "Socio del Club",
                                typography.body.copy(fontWeight = FontWeight.SemiBold),
                            )
                            Spacer(Modifier.height(8.dp))
                            Label("Stato verificato dal servizio LorveZo", typography.small.copy(color = LoginColors.gray))
                        }
                        Spacer(Modifier.height(18.dp))
                        // The status line and the snapshot refresh button appear only when the
                        // club snapshot is marked stale.
                        if (clubSnapshotStale) {
                            Spacer(Modifier.height(12.dp))
                            // Message priority: a present snapshot shows its last HTTP status in
                            // the accent colour. Otherwise the error text is shown, and failing
                            // that an "updating" placeholder, both in grey.
                            Label(
                                clubSnapshot?.let { "Fotografia Club verificata · HTTP ${it.lastHttpStatus}" }
                                    ?: clubSnapshotError ?: "Fotografia Club in aggiornamento",
                                typography.small.copy(color = if (clubSnapshot != null) LoginColors.electric else LoginColors.gray),
                                Modifier.testTag("club-snapshot-read-status"),
                            )
                            Spacer(Modifier.height(8.dp))
                            PressableText(
                                "Aggiorna fotografia Club",
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("club-snapshot-refresh"),
                            ) { onClubSnapshotRefresh() }
                            Spacer(Modifier.height(8.dp))
                        }
                        PressableText(
                            "Aggiorna dati Club",
                            Modifier
                                .fillMaxWidth()
                                .testTag("home-refresh"),
                        ) {
                            // While the account state is busy, the tap is accepted but does
                            // nothing, so refreshes cannot overlap.
                            if (!state.busy) {
                                onRefresh()
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        PressableText(
                            "Cambia Club",
                            Modifier
                                .fillMaxWidth()
                                .testTag("home-change-club"),
                        ) {
                            // The same busy guard applies here, so the club cannot be changed
                            // while a refresh is in progress.
                            if (!state.busy) {
                                onChangeClub()
                            }
                        }
                    }

                    Destination.CALENDARIO -> {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // These three strings must match the branches of the when below
                            // exactly. A tab string with no branch would show an empty body under
                            // the tabs.
                            listOf("Partite", "Classifica", "Risultati").forEach { item ->
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 48.dp)
                                        .clickable(role = Role.Tab) { footballTab = item }
                                        .testTag("home-calendar-${item.lowercase()}"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Label(
                                        item,
                                        typography.small.copy(
                                            color = if (footballTab == item) LoginColors.white else LoginColors.gray,
                                            fontWeight = if (footballTab == item) FontWeight.SemiBold else FontWeight.Normal,
                                        ),
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // Without a football snapshot, the caller's error text is shown, or a
                        // default when it is null. The refresh button below is still offered.
                        if (snapshot == null) {
                            EmptyState(
                                "Fotografia calcistica non disponibile",
                                footballError
                                    ?: "Nessuna fotografia calcistica autorizzata è stata scaricata.",
                            )
                        } else {
                            // A timestamp such as yyyy-MM-ddTHH:mm:ss becomes "yyyy-MM-dd HH:mm",
                            // and " UTC" is appended as fixed text whatever offset the original
                            // string carries.
                            Label(
                                "Dati ufficiali · ${snapshot.generatedAt.replace('T', ' ').take(16)} UTC",
                                typography.small.copy(color = LoginColors.gray),
                                Modifier.testTag("football-generated-at"),
                            )
                            Spacer(Modifier.height(12.dp))
                            when (footballTab) {
                                "Partite" -> {
                                    // Every calendar match whose status is neither FINISHED nor
                                    // CANCELLED counts as upcoming. Any other status, including
                                    // unknown ones, is listed.
                                    val upcoming = snapshot.calendar.filterNot {
                                        it.status == "FINISHED" || it.status == "CANCELLED"
                                    }
                                    // The empty state is an if without an else. The loop after it
                                    // then runs over an empty list and adds nothing.
                                    if (upcoming.isEmpty()) {
                                        EmptyState(
                                            "Nessuna partita programmata",
                                            "La fotografia corrente non contiene gare future.",
                                        )
                                    }
                                    upcoming.forEachIndexed { index, match ->
                                        FootballMatchPanel(match, Modifier.testTag("football-upcoming-$index"))
                                        Spacer(Modifier.height(9.dp))
                                    }
                                }
                                "Classifica" -> {
                                    // Standings are listed in the order received, with no empty
                                    // state. An empty table shows only the heading.
                                    Label("SERIE A", typography.heading.copy(fontSize = 20.sp))
                                    Spacer(Modifier.height(10.dp))
                                    snapshot.standings.forEachIndexed { index, row ->
                                        FootballStandingPanel(row, Modifier.testTag("football-table-$index"))
                                        Spacer(Modifier.height(5.dp))
                                    }
                                }
                                "Risultati" -> {
                                    // Like the upcoming list, an empty result set shows its empty
                                    // state, and the loop below adds nothing.
                                    if (snapshot.results.isEmpty()) {
                                        EmptyState(
                                            "Nessun risultato",
                                            "La fotografia corrente non contiene gare concluse.",
                                        )
                                    }
                                    snapshot.results.forEachIndexed { index, match ->
                                        FootballMatchPanel(match, Modifier.testTag("football-result-$index"))
                                        Spacer(Modifier.height(9.dp))
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // Unlike the club refresh, this button does not check the busy flag and
                        // calls onFootballRefresh on every tap.
                        PressableText(
                            "Controlla aggiornamenti calcistici",
                            Modifier
                                .fillMaxWidth()
                                .testTag("football-refresh"),
                        ) { onFootballRefresh() }
                    }

                    Destination.NOTIFICHE -> EmptyState(
                        "Notifiche non disponibili",
                        "Il servizio corrente non fornisce un elenco notifiche consultabile.",
                    )

                    // Only the venue card sets AVVISO, and only when its text is non-blank. The
                    // null check covers a notice that disappears while this screen is open. Text
                    // here is shown untrimmed, and an empty string is used if it is not a String.
                    Destination.AVVISO -> {
                        if (venueNotice == null) {
                            EmptyState(
                                "Nessun avviso sede",
                                "Nessun avviso è presente nella Home corrente.",
                            )
                        } else {
                            StandardPanel(Modifier.fillMaxWidth()) {
                                Label(venueNotice["text"] as? String ?: "", typography.body)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
            }
        }
        // The bar sits outside the scrolling box, so it stays at the bottom. Selecting a tab
        // writes the destination directly.
        BottomNavigation(destination) { destination = it }

        // The menu has three callbacks: dismiss, new draft (clears editingDraft and opens the
        // editor) and existing drafts (opens the picker, which starts the load effect above).
        if (canDraftEvents && showEventMenu) {
            PresidentEventMenu(
                { showEventMenu = false },
                {
                    showEventMenu = false
                    editingDraft = null
                    showEventEditor = true
                },
                {
                    showEventMenu = false
                    showDraftList = true
                },
            )
        }
        if (canDraftEvents && showDraftList) {
            // Choosing a draft closes the picker, which cancels any pending load, and opens the
            // editor with that draft. Dismissing only closes the picker.
            PresidentDraftPicker(
                eventDrafts,
                draftListLoading,
                draftListError,
                { record ->
                    showDraftList = false
                    editingDraft = record
                    showEventEditor = true
                },
                { showDraftList = false },
            )
        }
        if (canDraftEvents && showEventEditor) {
            // The same editor serves both flows. editingDraft decides whether a save creates a new
            // draft or edits the chosen one by its id.
            PresidentEventEditor(
                editingDraft,
                false,
                null,
                { command ->
                    if (editingDraft == null) {
                        onCreateEventDraft(command)
                    } else {
                        // editingDraft is read again when the save runs and holds the draft chosen
                        // in the picker. The writer's result is handed back to the editor.
                        onEditEventDraft(editingDraft!!.id, command)
                    }
                },
                {
                    // Cancelling closes the editor and forgets the chosen draft, so the next
                    // new-draft action starts empty.
                    showEventEditor = false
                    editingDraft = null
                },
                { saved ->
                    showEventEditor = false
                    editingDraft = null
                    // A successful save closes the editor and sets the message shown under the
                    // HOME cards, naming the saved draft's title.
                    eventDraftResult = "Bozza \"${saved.title}\" salvata. Non è ancora pubblicata."
                },
            )
        }
    }
}
