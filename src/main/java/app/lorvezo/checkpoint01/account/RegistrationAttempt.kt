package app.lorvezo.checkpoint01.account

/** One registration attempt identity; its key is never printed. */
class RegistrationAttempt(val key: String, val confirmed: Boolean) {
    init {
        // Only lowercase UUID text passes. Uppercase or unhyphenated keys throw
        // IllegalArgumentException.
        require(UUID_PATTERN.matches(key))
    }

    /**
     * The key is left out so that logs and string templates never expose it.
     */
    override fun toString(): String = "RegistrationAttempt(redacted)"
}
