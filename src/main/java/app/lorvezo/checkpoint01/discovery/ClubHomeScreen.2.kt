package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography

// Draws a line between two symbol-grid points, scaled by the cell size.
private fun DrawScope.drawHomeSymbolLine(
    col: Color,
    strokeW: Float,
    cell: Float,
    x1: Float,
    y1: Float,
    x2: Float,
    y2: Float,
) {
    // strokeW is used as given and is not multiplied by cell.
    drawLine(
        color = col,
        start = homeSymbolOffset(cell, x1, y1),
        end = homeSymbolOffset(cell, x2, y2),
        strokeWidth = strokeW,
    )
}

// Draws an outlined rounded rectangle whose position, size and corner are given in grid units.
private fun DrawScope.drawHomeSymbolFrame(
    col: Color,
    cell: Float,
    strokeW: Float,
    xSym: Float,
    ySym: Float,
    wSym: Float,
    hSym: Float,
    cornerSym: Float = 2f,
) {
    // Position, size and corner radius scale with cell, but strokeW does not. With cell = 4f and
    // the default cornerSym of 2, the corner radius is 8px.
    drawRoundRect(
        color = col,
        topLeft = homeSymbolOffset(cell, xSym, ySym),
        size = Size(wSym * cell, hSym * cell),
        cornerRadius = CornerRadius(cornerSym * cell),
        style = Stroke(width = strokeW),
    )
}

@Composable
private fun PressableText(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val type = loginTypography()
    // Modifier order matters. heightIn comes before clickable so the tappable area is at least
    // 48dp tall, and padding comes after clickable so the padded area also responds to taps.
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

@Composable
private fun StandardPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val night = LoginColors.night
    // Background and border use the same 16dp shape so the outline follows the fill. The padding
    // comes last, so content sits 16dp inside the border.
    Column(
        modifier = modifier
            .background(night, RoundedCornerShape(16.dp))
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
