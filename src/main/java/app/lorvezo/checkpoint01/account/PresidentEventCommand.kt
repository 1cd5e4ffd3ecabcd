/*
 * Holds the fields a president submits to create or edit an event draft, with valid() as the local
 * check before sending.
 */
package app.lorvezo.checkpoint01.account

class PresidentEventCommand(
    val title: String,
    val description: String,
    val startsAt: String,
    val endsAt: String,
) {
    /**
     * The same rule as the editor's save check: a trimmed title of 2..180 characters, a description
     * of at most 8,000, and start and end non-blank and different.
     */
    fun valid(): Boolean = title.trim().length in 2..180 && description.length <= 8_000 &&
        startsAt.isNotBlank() && endsAt.isNotBlank() && startsAt != endsAt
}
