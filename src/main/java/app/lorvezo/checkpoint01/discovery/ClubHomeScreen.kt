package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import app.lorvezo.checkpoint01.login.LoginColors

/**
 * Draws one HomeSymbol as lines and ovals on a 24x24 grid, scaled to the smaller side of the
 * canvas, so a non-square modifier keeps the symbol's proportions.
 */
@Composable
private fun HomeSymbolIcon(
    symbol: HomeSymbol,
    modifier: Modifier = Modifier.size(24.dp),
    color: Color = LoginColors.gray,
) {
    Canvas(
        modifier = modifier,
        onDraw = remember(symbol, color) {
            {
                // Symbols are laid out on a 24x24 grid scaled to the canvas.
                val scale = size.minDimension / 24f
                // Stroke width scales with the grid: a 48px canvas gives scale 2 and a 3.6px
                // stroke.
                val stroke = 1.8f * scale
                when (symbol) {
                    HomeSymbol.HOME -> {
                        drawSegment(color, stroke, scale, 3f, 11f, 12f, 3f)
                        drawSegment(color, stroke, scale, 12f, 3f, 21f, 11f)
                        drawSegment(color, stroke, scale, 5f, 10f, 5f, 21f)
                        drawSegment(color, stroke, scale, 19f, 10f, 19f, 21f)
                        drawSegment(color, stroke, scale, 5f, 21f, 19f, 21f)
                        drawSegment(color, stroke, scale, 10f, 21f, 10f, 14f)
                        drawSegment(color, stroke, scale, 10f, 14f, 14f, 14f)
                        drawSegment(color, stroke, scale, 14f, 14f, 14f, 21f)
                    }
                    // EVENTI and CALENDAR deliberately share one drawing.
                    HomeSymbol.EVENTI, HomeSymbol.CALENDAR -> {
                        // drawFrame takes scale before stroke, the reverse of drawSegment. If the
                        // last two values are extents, the frame reaches 3+18 = 21 and 5+16 = 21,
                        // where the divider below also ends.
                        drawFrame(color, scale, stroke, 3f, 5f, 18f, 16f)
                        drawSegment(color, stroke, scale, 3f, 10f, 21f, 10f)
                        drawSegment(color, stroke, scale, 8f, 3f, 8f, 7f)
                        drawSegment(color, stroke, scale, 16f, 3f, 16f, 7f)
                        drawSegment(color, stroke, scale, 8f, 14f, 11f, 14f)
                        drawSegment(color, stroke, scale, 14f, 14f, 17f, 14f)
                        drawSegment(color, stroke, scale, 8f, 18f, 11f, 18f)
                    }
                    HomeSymbol.NOTIZIE -> {
                        drawFrame(color, scale, stroke, 4f, 3f, 16f, 18f)
                        drawSegment(color, stroke, scale, 7f, 8f, 17f, 8f)
                        drawSegment(color, stroke, scale, 7f, 12f, 17f, 12f)
                        drawSegment(color, stroke, scale, 7f, 16f, 12f, 16f)
                    }
                    HomeSymbol.CLUB -> {
                        drawCircle(color, radius = 3f * scale, center = scaledOffset(scale, 12f, 8f), style = Stroke(stroke))
                        drawCircle(color, radius = 2.2f * scale, center = scaledOffset(scale, 4f, 10f), style = Stroke(stroke))
                        drawCircle(color, radius = 2.2f * scale, center = scaledOffset(scale, 20f, 10f), style = Stroke(stroke))
                        drawSegment(color, stroke, scale, 5f, 21f, 5f, 18f)
                        drawSegment(color, stroke, scale, 5f, 18f, 9f, 15f)
                        drawSegment(color, stroke, scale, 9f, 15f, 15f, 15f)
                        drawSegment(color, stroke, scale, 15f, 15f, 19f, 18f)
                        drawSegment(color, stroke, scale, 19f, 18f, 19f, 21f)
                        drawSegment(color, stroke, scale, 5f, 21f, 19f, 21f)
                    }
                    HomeSymbol.BELL -> {
                        // Compose measures angles clockwise from 3 o'clock, so 185° to 355° traces
                        // only the top of the 14x16 oval, stopping 5° short of horizontal on each
                        // side.
                        drawArc(
                            color = color,
                            startAngle = 185f,
                            sweepAngle = 170f,
                            useCenter = false,
                            topLeft = scaledOffset(scale, 5f, 5f),
                            size = Size(14f * scale, 16f * scale),
                            style = Stroke(stroke),
                        )
                        drawSegment(color, stroke, scale, 5f, 17f, 19f, 17f)
                        // Filled, unlike the stroked shapes, because no style is passed.
                        drawCircle(color, radius = 1.2f * scale, center = scaledOffset(scale, 12f, 21f))
                    }
                    HomeSymbol.LOCATION -> {
                        drawCircle(color, radius = 7f * scale, center = scaledOffset(scale, 12f, 9f), style = Stroke(stroke))
                        drawCircle(color, radius = 2.2f * scale, center = scaledOffset(scale, 12f, 9f), style = Stroke(stroke))
                        // (7,14) and (17,14) lie about 7.07 from (12,9), so both sides start on
                        // the outer ring and meet at the tip (12,22).
                        drawSegment(color, stroke, scale, 7f, 14f, 12f, 22f)
                        drawSegment(color, stroke, scale, 17f, 14f, 12f, 22f)
                    }
                    HomeSymbol.USERS -> {
                        drawCircle(color, radius = 2.5f * scale, center = scaledOffset(scale, 9f, 8f), style = Stroke(stroke))
                        drawCircle(color, radius = 2.5f * scale, center = scaledOffset(scale, 17f, 8f), style = Stroke(stroke))
                        // 190° to 350° keeps only the upper curve of each shoulder. The two ovals
                        // overlap between x 12 and 15.
                        drawArc(
                            color = color,
                            startAngle = 190f,
                            sweepAngle = 160f,
                            useCenter = false,
                            topLeft = scaledOffset(scale, 2f, 13f),
                            size = Size(13f * scale, 9f * scale),
                            style = Stroke(stroke),
                        )
                        drawArc(
                            color = color,
                            startAngle = 190f,
                            sweepAngle = 160f,
                            useCenter = false,
                            topLeft = scaledOffset(scale, 12f, 13f),
                            size = Size(10f * scale, 9f * scale),
                            style = Stroke(stroke),
                        )
                    }
                    HomeSymbol.ARROW -> {
                        drawSegment(color, stroke, scale, 3f, 12f, 21f, 12f)
                        drawSegment(color, stroke, scale, 14f, 5f, 21f, 12f)
                        drawSegment(color, stroke, scale, 21f, 12f, 14f, 19f)
                    }
                    HomeSymbol.MEGAPHONE -> {
                        drawSegment(color, stroke, scale, 3f, 10f, 11f, 10f)
                        drawSegment(color, stroke, scale, 3f, 10f, 3f, 16f)
                        drawSegment(color, stroke, scale, 3f, 16f, 11f, 16f)
                        drawSegment(color, stroke, scale, 11f, 10f, 20f, 5f)
                        drawSegment(color, stroke, scale, 20f, 5f, 20f, 21f)
                        drawSegment(color, stroke, scale, 20f, 21f, 11f, 16f)
                        drawSegment(color, stroke, scale, 7f, 16f, 9f, 22f)
                    }
                    HomeSymbol.BACK -> {
                        // Mirrors ARROW, with the tip at x 5 instead of x 21.
                        drawSegment(color, stroke, scale, 19f, 12f, 5f, 12f)
                        drawSegment(color, stroke, scale, 5f, 12f, 12f, 5f)
                        drawSegment(color, stroke, scale, 5f, 12f, 12f, 19f)
                    }
                }
            }
        },
    )
}
