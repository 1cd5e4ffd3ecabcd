/*
 * Holds one decoded league table row; rank, team and points always present.
 */
package app.lorvezo.checkpoint01.account

data class FootballStanding(val rank: Int, val team: String, val played: Int?, val won: Int?, val drawn: Int?, val lost: Int?, val points: Int, val goalsFor: Int?, val goalsAgainst: Int?)
