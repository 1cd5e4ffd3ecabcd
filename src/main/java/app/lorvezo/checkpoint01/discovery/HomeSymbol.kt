/*
 * Eleven module-internal symbol constants, with ordinals following declaration order.
 */
package app.lorvezo.checkpoint01.discovery

internal enum class HomeSymbol {
    HOME,
    EVENTI,
    NOTIZIE,
    CLUB,
    BELL,
    CALENDAR,
    LOCATION,
    BACK,
    USERS,
    ARROW,
    MEGAPHONE
}
