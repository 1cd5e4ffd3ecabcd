/*
 * Holds one club's id, display name and locality as immutable values.
 */
package app.lorvezo.checkpoint01.account

data class DiscoveryClub(val id: String, val name: String, val locality: String)
