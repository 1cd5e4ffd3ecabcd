/*
 * Describes one fixture and derives display text from it: a home-away title, a finished flag, a
 * day-first date, a kickoff line and Italian competition names.
 */
package app.lorvezo.checkpoint01.account

data class FootballMatch(
    val id: String,
    val competition: String,
    val date: String,
    val kickoffUtc: String?,
    val kickoffConfirmed: Boolean,
    val status: String,
    val home: String,
    val away: String,
    val homeScore: Int?,
    val awayScore: Int?,
    val round: String?
) {
    val title: String get() = "$home - $away"
    val finished: Boolean get() = status == "FINISHED"
    /**
     * Only a yyyy-MM-dd shape is reordered, so 2024-03-09 becomes 09/03/2024; any other text
     * passes through unchanged.
     */
    val dateLabel: String get() = if (date.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) "${date.substring(8, 10)}/${date.substring(5, 7)}/${date.substring(0, 4)}" else date
    /**
     * Expects an ISO-style timestamp of at least 16 characters, so 2024-03-09T18:45:00Z gives
     * 18:45; an unconfirmed or null kickoff shows a to-be-confirmed note.
     */
    val kickoffLabel: String get() = if (kickoffConfirmed && kickoffUtc != null) "$dateLabel · ${kickoffUtc.substring(11, 16)} UTC" else "$dateLabel · Ora da confermare"
    val competitionLabel: String get() = when (competition) {
        "serie_a" -> "Serie A"
        "coppa_italia" -> "Coppa Italia"
        "supercoppa" -> "Supercoppa"
        "champions_league" -> "Champions League"
        else -> competition
    }
    /**
     * Null unless both scores are present.
     */
    val scoreLabel: String? get() = if (homeScore != null && awayScore != null) "$homeScore - $awayScore" else null
}
