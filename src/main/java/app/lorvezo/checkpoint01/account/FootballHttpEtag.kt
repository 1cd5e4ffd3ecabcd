/*
 * Checks entity tags and drops a weak W/ prefix, returning null for anything else.
 */
package app.lorvezo.checkpoint01.account

object FootballHttpEtag {
    /**
     * Accepts only 1 to 160 letters, digits or hyphens between double quotes.
     */
    private val quoted = Regex("\"[A-Za-z0-9-]{1,160}\"")

    fun normalize(value: String?): String? {
        if (value == null) return null
        val candidate = if (value.startsWith("W/")) value.removePrefix("W/") else value
        // Example: W/"abc-1" gives "abc-1", while an unquoted abc gives null.
        return if (quoted.matches(candidate)) candidate else null
    }
}
