/*
 * Seven named destinations, internal so only this module can reference them.
 */
package app.lorvezo.checkpoint01.discovery

internal enum class Destination {
    HOME,
    EVENTI,
    NOTIZIE,
    CLUB,
    CALENDARIO,
    NOTIFICHE,
    AVVISO
}
