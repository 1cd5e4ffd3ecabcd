package app.lorvezo.checkpoint01.login

import androidx.compose.ui.graphics.Color

/**
 * Fully opaque ARGB values; the top byte 0xFF is alpha.
 */
object LoginColors {
    val Night = Color(0xFF0B0E14)
    val Deep = Color(0xFF123A8C)
    val Electric = Color(0xFF2B6CFF)
    val White = Color(0xFFF4F7FB)
    val Gray = Color(0xFFC7CFDB)
    val Steel = Color(0xFF5C6F91)

    // Lower-case names, as most screens spell them; JvmName keeps their getters apart from the
    // ones above.
    @get:JvmName("night") val night = Night
    @get:JvmName("deep") val deep = Deep
    @get:JvmName("electric") val electric = Electric
    @get:JvmName("white") val white = White
    @get:JvmName("gray") val gray = Gray
    @get:JvmName("steel") val steel = Steel
}
