/*
 * Pairs cached JSON text with its entity tag, both required and non-null.
 */
package app.lorvezo.checkpoint01.account

data class FootballCacheValue(val etag: String, val json: String)
