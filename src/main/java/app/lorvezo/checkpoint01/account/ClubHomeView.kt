/*
 * Carries a club id, role string, revision counter and untyped content map.
 */
package app.lorvezo.checkpoint01.account

data class ClubHomeView(
    val clubId: String,
    val role: String,
    val revision: Long,
    val content: Map<*, *>,
)
