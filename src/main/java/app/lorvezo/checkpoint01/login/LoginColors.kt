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
}
