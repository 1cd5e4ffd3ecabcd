/*
 * Accepts an ETag only as a quoted 64-character lowercase hex value, dropping any weak W/ prefix
 * first.
 */
package app.lorvezo.checkpoint01.account

object ClubHttpEtag {
    private val strong = Regex("\"[a-f0-9]{64}\"")

    fun normalize(value: String?): String? {
        val candidate = value?.removePrefix("W/") ?: return null
        return candidate.takeIf(strong::matches)
    }
}
