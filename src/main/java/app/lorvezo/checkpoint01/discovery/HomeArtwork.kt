/*
 * Two artwork kinds, MATCH and EVENT, visible only inside this module.
 */
package app.lorvezo.checkpoint01.discovery

internal enum class HomeArtwork {
    MATCH,
    EVENT
}
