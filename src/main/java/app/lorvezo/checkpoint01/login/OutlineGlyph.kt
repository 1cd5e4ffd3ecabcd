/*
 * Lists the outline icon shapes a caller can ask to have drawn.
 */
package app.lorvezo.checkpoint01.login

enum class OutlineGlyph {
    Person,
    Email,
    Lock,
    Eye,
    EyeOff,
    Arrow,
    Check,
}
