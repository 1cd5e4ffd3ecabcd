/*
 * Draws a 48dp tappable icon in the top-end corner of the enclosing Box. Tapping sets the shared
 * presidentMenu state to true, and the caller reacts to that flag. The icon depends only on
 * whether nextEvent is null: null draws a plus on a Canvas, and anything else shows an ellipsis
 * glyph. The map's contents are never read. The test tag switches on the same null check, so tests
 * can tell the two states apart.
 */
package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.LoginTypography

/**
 * Declared on BoxScope because align(Alignment.TopEnd) exists only inside a Box scope. The click
 * only ever writes true, and nothing here resets presidentMenu.
 */
@Composable
internal fun BoxScope.PresidentEventsButton(
    presidentMenu: MutableState<Boolean>,
    nextEvent: Map<*, *>?,
    typography: LoginTypography,
) {
    // Padding comes before size, so the 48dp target sits 3dp in from the top and end edges.
    // Because clickable and semantics follow size, they cover the whole 48dp area, not just the
    // small glyph.
    Box(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(
                top = 3.dp,
                end = 3.dp,
            )
            .size(size = 48.dp)
            .clickable(
                role = Role.Button,
                onClick = { presidentMenu.value = true },
            )
            .semantics { contentDescription = "Gestione eventi Presidente" }
            .testTag(tag = if (nextEvent == null) "president-event-plus" else "president-event-options"),
        contentAlignment = Alignment.Center,
    ) {
        // markerInset is both the inset and the stroke width. On the 17dp canvas each arm runs
        // from 2dp to 15dp, so both lines are 13dp long and cross at the 8.5dp center.
        if (nextEvent == null) {
            // Plus sign: no upcoming event yet
            Canvas(modifier = Modifier.size(size = 17.dp), onDraw = {
                val markerColor = LoginColors.White
                val markerInset = 2.dp.toPx()
                drawLine(
                    color = markerColor,
                    start = Offset(
                        x = size.width / 2f,
                        y = markerInset,
                    ),
                    end = Offset(
                        x = size.width / 2f,
                        y = size.height - markerInset,
                    ),
                    strokeWidth = markerInset,
                )
                drawLine(
                    color = markerColor,
                    start = Offset(
                        x = markerInset,
                        y = size.height / 2f,
                    ),
                    end = Offset(
                        x = size.width - markerInset,
                        y = size.height / 2f,
                    ),
                    strokeWidth = markerInset,
                )
            })
        } else {
            // Options ellipsis for an existing event
            Label(
                text = "\u22ef",
                style = typography.heading.copy(
                    color = LoginColors.White,
                    fontSize = 22.sp,
                ),
            )
        }
    }
}
