/*
 * Builds a ticket outline for Compose by subtracting two circles, centred on the left and right
 * edges, from a rounded rectangle.
 */
package app.lorvezo.checkpoint01.login

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Rounded rectangle with round notches cut into the middle of the left and right edges.
internal object TicketShape : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // The radius is clamped to half the shorter side; for example, a 20px-tall box gives a
        // 10px radius even when 16dp is larger.
        val radius = with(density) { 16.dp.toPx().coerceAtMost(size.minDimension / 2f) }
        // The notch is capped at a quarter of the shorter side, so its diameter is at most half
        // the height and edge remains above and below.
        val notch = with(density) { 8.dp.toPx().coerceAtMost(size.minDimension / 4f) }
        val shape = Path().apply {
            addRoundRect(RoundRect(Rect(Offset.Zero, size), CornerRadius(radius)))
        }
        val cutouts = Path().apply {
            // Each oval is centred on x=0 or x=width, so half lies outside the box and only the
            // inner half cuts in.
            addOval(Rect(-notch, size.height / 2f - notch, notch, size.height / 2f + notch))
            addOval(Rect(size.width - notch, size.height / 2f - notch, size.width + notch, size.height / 2f + notch))
        }
        // A Generic outline is needed because the combined path is neither a plain rectangle nor a
        // rounded one.
        return Outline.Generic(Path.combine(PathOperation.Difference, shape, cutouts))
    }
}
