/*
 * Draws a full-screen splash: one resource image centred over a solid background colour taken from
 * the login palette.
 */
package app.lorvezo.checkpoint01

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import org.jetbrains.compose.resources.painterResource

import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.resources.Res
import app.lorvezo.checkpoint01.resources.bb001_splash

@Composable
fun Splash() {
    // The Box paints the whole available area, so the background also fills the inset strips that
    // the image leaves empty.
    Box(Modifier.fillMaxSize().background(LoginColors.Night)) {
        // Fit shows the entire image at its aspect ratio inside the safe-drawing area, so bars and
        // cutouts never crop it.
        Image(painterResource(Res.drawable.bb001_splash), "LorveZo. La tua sede. La tua casa.", Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing), contentScale = ContentScale.Fit)
    }
}
