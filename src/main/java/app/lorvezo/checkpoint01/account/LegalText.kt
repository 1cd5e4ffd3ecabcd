package app.lorvezo.checkpoint01.account

/**
 * hash is the declared lowercase hex SHA-256 of content.
 */
data class LegalText(
    val id: String,
    val version: String,
    val hash: String,
    val content: String,
)
