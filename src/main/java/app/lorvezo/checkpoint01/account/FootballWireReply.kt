/*
 * Carries an HTTP-style status, optional ETag and optional body for football fetches.
 */
package app.lorvezo.checkpoint01.account

data class FootballWireReply(val status: Int, val etag: String?, val body: String?)
