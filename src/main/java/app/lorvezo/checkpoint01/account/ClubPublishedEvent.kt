/*
 * Carries one club event; times and status stay plain strings.
 */
package app.lorvezo.checkpoint01.account

data class ClubPublishedEvent(
    val id: String,
    val title: String,
    val description: String,
    val startAt: String,
    val endAt: String,
    val status: String,
)
