/*
 * Groups one football read: generation time, calendar, optional next match, results and standings.
 */
package app.lorvezo.checkpoint01.account

data class FootballSnapshot(
    val generatedAt: String,
    val calendar: List<FootballMatch>,
    val next: FootballMatch?,
    val results: List<FootballMatch>,
    val standings: List<FootballStanding>
)
