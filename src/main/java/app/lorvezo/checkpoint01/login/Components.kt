/*
 * Shared Compose building blocks for the login screens: a framed container, text labels, buttons,
 * links, modal dialogs and stroke-drawn icons, coloured from LoginColors and styled by a
 * LoginTypography that callers pass in. NoticeDialog and PreviewFeedbackDialog only supply
 * content. BoundedDialog provides their inset-aware, scrollable card and heading. ActionButton and
 * LegalLink both apply focusOutline, so keyboard focus appears as an electric border. Icons are
 * vector strokes drawn on a Canvas, so they scale to whatever size the caller gives.
 */
package app.lorvezo.checkpoint01.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * composed gives each use site its own remembered flag. The modifier must come before the
 * focusable or clickable modifier in the chain, because onFocusChanged reports only on focus
 * targets placed after it. Both callers put it ahead of clickable.
 */
fun Modifier.focusOutline(shape: Shape = RoundedCornerShape(8.dp)): Modifier = composed {
    // The flag starts false. Each focus change flips it and triggers recomposition, which adds or
    // drops the 2 dp border.
    var focused by remember { mutableStateOf(false) }
    this.onFocusChanged { focused = it.isFocused }
        .then(if (focused) Modifier.border(2.dp, LoginColors.electric, shape) else Modifier)
}

@Composable
fun TicketShell(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background, so the 96% opaque fill stays inside TicketShape. The 1
    // dp border traces the same shape. Padding comes last, so content sits 24 dp inside the
    // border.
    Column(
        modifier.clip(TicketShape).background(LoginColors.night.copy(alpha = 0.96f))
            .border(1.dp, LoginColors.electric, TicketShape).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) { content() }
}

/**
 * Every label takes its style explicitly, so text gets no theme default.
 */
@Composable fun Label(text: String, style: TextStyle, modifier: Modifier = Modifier) = BasicText(text, modifier, style)

@Composable
fun ActionButton(label: String, typography: LoginTypography, onClick: () -> Unit, modifier: Modifier = Modifier, primary: Boolean = false) {
    // A primary button gets the deep fill and the trailing arrow.
    Row(
        modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp)).background(if (primary) LoginColors.deep else LoginColors.night)
            .border(1.dp, LoginColors.electric, RoundedCornerShape(12.dp)).focusOutline(RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight with fill = false lets a long label shrink and wrap instead of pushing the arrow
        // out. A short label keeps its natural width, so centred arrangement still centres the
        // text and arrow together.
        Label(label, typography.button, Modifier.weight(1f, fill = false))
        // The arrow appears only on primary buttons: a 12 dp gap, then a 20 dp glyph.
        if (primary) { Spacer(Modifier.width(12.dp)); OutlineIcon(OutlineGlyph.Arrow, Modifier.size(20.dp)) }
    }
}

@Composable
fun LegalLink(text: String, typography: LoginTypography, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // sizeIn keeps the tap target at least 48 by 48 dp even for very short link text. Padding
    // comes after clickable, so the 8 dp still responds to taps.
    Box(
        modifier.sizeIn(minWidth = 48.dp, minHeight = 48.dp).focusOutline()
            .clickable(role = Role.Button, onClick = onClick).padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) { Label(text, typography.small.copy(color = LoginColors.white, textDecoration = TextDecoration.Underline)) }
}

@Composable
fun NoticeDialog(typography: LoginTypography, onContinue: () -> Unit) {
    // No dismiss callback is passed, so BoundedDialog turns off back press and outside taps. The
    // only exit is the button that calls onContinue.
    BoundedDialog("Progetto indipendente", typography) {
        Label("Progetto indipendente. Non ufficiale FC Internazionale Milano.", typography.body, Modifier.testTag("notice-short-dialog"))
        Spacer(Modifier.height(16.dp))
        Label(
            "LorveZo è una piattaforma indipendente dedicata alla vita e alla gestione dei Club. Non è un prodotto " +
                "ufficiale di FC Internazionale Milano e non è affiliata, approvata o gestita dalla società.",
            typography.body,
            Modifier.testTag("notice-full")
        )
        Spacer(Modifier.height(24.dp))
        ActionButton("Continua", typography, onContinue, Modifier.fillMaxWidth().testTag("notice-continue"), primary = true)
    }
}

@Composable
fun PreviewFeedbackDialog(action: PreviewAction, typography: LoginTypography, onClose: () -> Unit) {
    // onClose doubles as the dismiss callback, so back press closes this dialog as well as the
    // button does. Outside taps are still ignored.
    BoundedDialog(action.title, typography, onClose) {
        Label("Funzione non ancora disponibile nel CP02.", typography.body, Modifier.testTag("preview-feedback"))
        Spacer(Modifier.height(24.dp)); ActionButton("Chiudi", typography, onClose, Modifier.fillMaxWidth().testTag("feedback-close"))
    }
}

@Composable
fun BoundedDialog(title: String, typography: LoginTypography, onDismiss: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // A null onDismiss becomes a no-op lambda and also disables back press. Turning off the
    // platform width lets the Box below span the window and apply its own 520 dp cap.
    Dialog(onDismissRequest = onDismiss ?: {}, properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = onDismiss != null, dismissOnClickOutside = false)) {
        // System-bar insets are applied first, then imePadding, so an open keyboard shrinks the
        // area and the card recentres above it. The 24 dp keeps a margin to the screen edge.
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding().padding(24.dp), Alignment.Center) {
            // On a 360 dp-wide window, the 24 dp margins leave 312 dp, below the 520 dp cap. Clip
            // and border come before verticalScroll, so the frame stays fixed while the content
            // scrolls. Padding comes after the scroll, so it scrolls with the content. paneTitle
            // lets accessibility services announce the dialog by its title.
            Column(
                Modifier.widthIn(max = 520.dp).fillMaxWidth().heightIn(max = 640.dp).clip(RoundedCornerShape(16.dp)).background(LoginColors.night)
                    .border(1.dp, LoginColors.electric, RoundedCornerShape(16.dp)).verticalScroll(rememberScrollState()).padding(24.dp)
                    .semantics { paneTitle = title },
                horizontalAlignment = Alignment.Start
            ) { Label(title, typography.heading.copy(textAlign = TextAlign.Start), Modifier.semantics { heading() }); Spacer(Modifier.height(20.dp)); content() }
        }
    }
}

@Composable
fun OutlineIcon(glyph: OutlineGlyph, modifier: Modifier = Modifier, color: Color = LoginColors.white) {
    Canvas(modifier) {
        // Glyphs are laid out on a 24x24 grid scaled to the canvas.
        val u = size.minDimension / 24f; val stroke = Stroke(width = 1.7f * u)
        fun p(x: Float, y: Float) = Offset(x * u, y * u)
        // Lines reuse only the stroke width, so they draw with drawLine's default cap.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(color, p(x1, y1), p(x2, y2), stroke.width)
        when (glyph) {
            // The shoulder oval starts at y 13 and is 16 units tall. Only its upper half is swept
            // from 180° through 180°, so the visible curve stays between y 13 and 21.
            OutlineGlyph.Person -> { drawCircle(color, 4f * u, p(12f, 6f), style = stroke); drawArc(color, 180f, 180f, false, p(3f, 13f), Size(18f * u, 16f * u), style = stroke) }
            OutlineGlyph.Email -> { drawRoundRect(color, p(2f, 4f), Size(20f * u, 16f * u), CornerRadius(2f * u), style = stroke); line(2f, 5f, 12f, 13f); line(12f, 13f, 22f, 5f) }
            // The shackle oval's upper half spans y 1 to 9, ending just above the body's top edge
            // at y 10. The short vertical line from 14 to 18 is the keyhole.
            OutlineGlyph.Lock -> { drawRoundRect(color, p(5f, 10f), Size(14f * u, 12f * u), CornerRadius(2f * u), style = stroke); drawArc(color, 180f, 180f, false, p(7f, 1f), Size(10f * u, 16f * u), style = stroke); line(12f, 14f, 12f, 18f) }
            // Two quadratic curves join (1,12) and (23,12) through control points at y −1 and 25,
            // forming the almond outline around a pupil of radius 3. EyeOff reuses the same
            // drawing and adds a diagonal slash.
            OutlineGlyph.Eye, OutlineGlyph.EyeOff -> { val path = Path().apply { moveTo(u, 12f * u); quadraticTo(12f * u, -1f * u, 23f * u, 12f * u); quadraticTo(12f * u, 25f * u, u, 12f * u); close() }; drawPath(path, color, style = stroke); drawCircle(color, 3f * u, p(12f, 12f), style = stroke); if (glyph == OutlineGlyph.EyeOff) line(3f, 3f, 21f, 21f) }
            // The shaft and both head strokes meet at the tip (21,12).
            OutlineGlyph.Arrow -> { line(2f, 12f, 21f, 12f); line(14f, 5f, 21f, 12f); line(14f, 19f, 21f, 12f) }
            OutlineGlyph.Check -> { line(4f, 12f, 10f, 18f); line(10f, 18f, 21f, 6f) }
        }
    }
}
