package app.lorvezo.checkpoint01.account

/**
 * One DRAFT event row; start and end stay as text.
 */
data class PresidentEventDraft(
    val id: String,
    val clubId: String,
    val title: String,
    val description: String,
    val startsAt: String,
    val endsAt: String,
    val status: String,
)
