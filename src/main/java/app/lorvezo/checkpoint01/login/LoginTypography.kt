package app.lorvezo.checkpoint01.login

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Text styles shared by the screens. loginTypography() supplies body and brand; the other styles
 * derive from those two.
 */
class LoginTypography(
    val body: TextStyle,
    val brand: TextStyle,
    val heading: TextStyle = brand,
    val section: TextStyle = brand.copy(fontSize = 22.sp, lineHeight = 26.sp),
    val small: TextStyle = body.copy(fontSize = 14.sp, lineHeight = 20.sp),
    val metadata: TextStyle = body.copy(fontSize = 12.sp, lineHeight = 16.sp),
    val button: TextStyle = body.copy(fontWeight = FontWeight.SemiBold),
)
