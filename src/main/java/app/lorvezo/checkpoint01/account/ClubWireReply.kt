/*
 * Carries a club reply's HTTP status, plus an optional entity tag and body text.
 */
package app.lorvezo.checkpoint01.account

data class ClubWireReply(val status: Int, val etag: String?, val body: String?)
