/*
 * Validates a JSON football snapshot and turns it into a FootballSnapshot, throwing on any
 * structural or consistency failure. decode parses the root with BootstrapResponseDecoder, checks
 * the schema, timestamp, the four competition rows and the quality block, then maps each calendar
 * entry through match and each Serie A standings row through standing. Failures are either
 * IllegalStateException with a short tag or IllegalArgumentException from require. The result
 * keeps calendar order, adds the finished matches in reverse order, and sorts standings by rank.
 */
package app.lorvezo.checkpoint01.account

object FootballSnapshotDecoder {
    private const val schema = "lorvezo-football-snapshot-v1"
    private val date = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}")
    private val iso = Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(?:\\.[0-9]+)?(?:Z|[+-][0-9]{2}:[0-9]{2})")
    private val competitions = setOf("serie_a", "coppa_italia", "supercoppa", "champions_league")

    /**
     * Null unless the value is a NumberToken whose raw text parses as an Int, so fractions, values
     * outside Int range and non-numbers all count as absent.
     */
    private fun number(value: Any?): Int? = (value as? BootstrapResponseDecoder.NumberToken)?.raw?.toIntOrNull()
    /**
     * Blank strings count as absent, the same as non-strings.
     */
    private fun string(value: Any?): String? = (value as? String)?.takeIf(String::isNotBlank)

    private fun match(any: Any?): FootballMatch {
        val item = any as? Map<*, *> ?: throw IllegalStateException("match-object")
        val id = string(item["id"]) ?: throw IllegalStateException("match-id")
        val competition = string(item["competition"])?.takeIf { it in competitions } ?: throw IllegalStateException("competition")
        val matchDate = string(item["date"])?.takeIf { date.matches(it) } ?: throw IllegalStateException("match-date")
        // Read without string(), so a blank kickoff is kept and then fails the timestamp check,
        // while a non-string counts as absent.
        val kickoff = item["kickoff_utc"] as? String
        require(kickoff == null || iso.matches(kickoff))
        val confirmed = item["kickoff_confirmed"] as? Boolean ?: throw IllegalStateException("confirmation")
        // A confirmed kickoff must carry a time, but an unconfirmed match may still have one.
        require(!confirmed || kickoff != null)
        val home = (item["home"] as? Map<*, *>)?.let { string(it["name"]) } ?: throw IllegalStateException("home-name")
        val away = (item["away"] as? Map<*, *>)?.let { string(it["name"]) } ?: throw IllegalStateException("away-name")
        val status = string(item["status"]) ?: throw IllegalStateException("match-status")
        val scoreObject = item["score"] as? Map<*, *>
        val homeScore = number(scoreObject?.get("home"))
        val awayScore = number(scoreObject?.get("away"))
        // Both score halves are present or both absent, so home 2 with away missing fails.
        require((homeScore == null) == (awayScore == null))
        // awayScore cannot be null here because the previous check ties it to homeScore.
        if (homeScore != null) require(homeScore >= 0 && awayScore!! >= 0)
        return FootballMatch(id, competition, matchDate, kickoff, confirmed, status, home, away, homeScore, awayScore, item["round"] as? String)
    }

    /**
     * Rank must be positive, and points and team are required; the other counts become null when
     * missing or not ints.
     */
    private fun standing(any: Any?): FootballStanding {
        val item = any as? Map<*, *> ?: throw IllegalStateException("standing-object")
        val rank = number(item["rank"])?.takeIf { it > 0 } ?: throw IllegalStateException("standing-rank")
        val points = number(item["points"]) ?: throw IllegalStateException("standing-points")
        val team = string(item["team"]) ?: throw IllegalStateException("standing-team")
        return FootballStanding(rank, team, number(item["played"]), number(item["won"]), number(item["drawn"]), number(item["lost"]), points, number(item["goals_for"]), number(item["goals_against"]))
    }

    fun decode(json: String): FootballSnapshot {
        val root = BootstrapResponseDecoder.objectValue(json, 8388608)
        // Exact equality with the schema string, so any other value or a missing key fails.
        require(root["schema"] == schema)
        val generated = string(root["generated_at_utc"])?.takeIf { iso.matches(it) } ?: throw IllegalStateException("generated-date")
        val competitionMap = root["competition_data"] as? Map<*, *> ?: throw IllegalStateException("competition-data")
        // The key set must equal the four names exactly, so an extra or missing competition fails.
        require(competitionMap.keys == competitions)
        for (competition in competitions) {
            val item = competitionMap[competition] as? Map<*, *> ?: throw IllegalStateException("competition-row")
            val rowMatches = item["matches"] as? List<*>
            // Only checks that each row has a non-empty matches list; those entries are not
            // decoded.
            require(!rowMatches.isNullOrEmpty())
        }
        val quality = root["quality"] as? Map<*, *> ?: throw IllegalStateException("quality")
        // Every competition must be reported complete.
        require(number(quality["complete_competitions"]) == competitions.size)
        // A missing key is null, which is not false, so it fails too.
        require(quality["simulated_records"] == false)
        val calendar = root["inter_calendar"] as? List<*> ?: throw IllegalStateException("calendar")
        require(calendar.isNotEmpty())
        val matches = calendar.map(::match)
        // Duplicate ids fail: two entries with id "m1" give a set of 1 against a list of 2.
        require(matches.map { it.id }.toSet().size == matches.size)
        val nextId = root["next_inter_match_id"] as? String
        // With no id the next match is null; a given id must match exactly one decoded match.
        val nextMatch = nextId?.let { wanted -> matches.singleOrNull { it.id == wanted } ?: throw IllegalStateException("next-inter-match") }
        val serieA = competitionMap["serie_a"] as? Map<*, *> ?: throw IllegalStateException("serie-a")
        val standingsJson = serieA["standings"] as? List<*> ?: throw IllegalStateException("standings")
        val standings = standingsJson.map(::standing)
        require(standings.isNotEmpty())
        // Ranks must be distinct, though gaps such as 1, 2, 4 pass.
        require(standings.map { it.rank }.toSet().size == standings.size)
        return FootballSnapshot(generated, matches, nextMatch, matches.filter { it.finished }.asReversed(), standings.sortedBy { it.rank })
    }
}
