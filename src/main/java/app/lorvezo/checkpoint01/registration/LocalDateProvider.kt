/*
 * Single-method source of today's calendar date, so a lambda can implement it.
 */
package app.lorvezo.checkpoint01.registration

internal fun interface LocalDateProvider {
    fun today(): CalendarDate
}
