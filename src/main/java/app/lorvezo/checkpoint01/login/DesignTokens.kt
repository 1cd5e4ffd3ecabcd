/*
 * Builds the login screen's two text styles from bundled Barlow fonts. The fonts are
 * resource-backed and read inside composition, so this must be called from a composable, not
 * stored in a plain global.
 */
package app.lorvezo.checkpoint01.login

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.resources.Res
import app.lorvezo.checkpoint01.resources.barlow_condensed_bold
import app.lorvezo.checkpoint01.resources.barlow_regular
import app.lorvezo.checkpoint01.resources.barlow_semibold
import org.jetbrains.compose.resources.Font

@Composable
fun loginTypography(): LoginTypography {
    // One family with two weights, so SemiBold text picks the semibold file rather than a
    // synthesized bold.
    val body = FontFamily(
        Font(Res.font.barlow_regular, FontWeight.Normal),
        Font(Res.font.barlow_semibold, FontWeight.SemiBold)
    )
    val brand = FontFamily(Font(Res.font.barlow_condensed_bold, FontWeight.Bold))
    // Brand type is 28sp on a 32sp line, versus 16sp on 24sp for body text, both in
    // LoginColors.White.
    return LoginTypography(
        body = TextStyle(color = LoginColors.White, fontSize = 16.sp, fontFamily = body, lineHeight = 24.sp),
        brand = TextStyle(
            color = LoginColors.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = brand,
            lineHeight = 32.sp
        )
    )
}
