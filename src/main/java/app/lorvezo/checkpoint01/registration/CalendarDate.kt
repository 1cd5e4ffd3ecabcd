/*
 * Holds a plain calendar date with a validity check and a dd/MM/yyyy display form.
 */
package app.lorvezo.checkpoint01.registration

/**
 * A date without time or zone; month runs 1..12. Any values construct (CalendarDate(0, 0, 0) is the
 * fallback for a failed clock), so callers check isValid before trusting one.
 */
internal data class CalendarDate(
    val year: Int,
    val month: Int,
    val day: Int,
) {
    /**
     * The month is checked before daysInMonth is called, so an out-of-range month never reaches
     * it; 2023-02-29 fails because that month has 28 days.
     */
    val isValid: Boolean
        get() = year > 0 && month in 1..12 && day in 1..daysInMonth(year, month)

    /**
     * dd/MM/yyyy, so 2010-03-05 reads 05/03/2010.
     */
    fun display(): String =
        "${day.toString().padStart(2, '0')}/${month.toString().padStart(2, '0')}/${year.toString().padStart(4, '0')}"
}
