/*
 * Decides whether a birth date meets a minimum age on a reference date, and also reports missing,
 * invalid and future birth dates. Dates are compared as packed yyyymmdd integers, and the eligible
 * date is the birthday minimumYears later, with the leap-day rule applied.
 */
package app.lorvezo.checkpoint01.registration

/**
 * Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
 */
private fun isLeap(year: Int): Boolean =
    year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)

/**
 * Any month outside 4, 6, 9, 11 and 2 gives 31, including invalid months; CalendarDate.isValid
 * checks the range before calling this.
 */
internal fun daysInMonth(year: Int, month: Int): Int =
    when (month) {
        2 -> if (isLeap(year)) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }

/**
 * Packs a date as yyyymmdd, so 2024-03-01 becomes 20240301 and integer order matches calendar
 * order.
 */
private fun CalendarDate.order(): Int =
    year * 10_000 + month * 100 + day

internal fun evaluateAge(
    birth: CalendarDate?,
    today: CalendarDate,
    policy: AgePolicy,
): AgeEligibility {
    // This is checked first, so a bad reference date outranks a missing birth date.
    if (!today.isValid) return AgeEligibility.InvalidReferenceDate
    if (birth == null) return AgeEligibility.Missing
    if (!birth.isValid) return AgeEligibility.InvalidDate
    if (birth.order() > today.order()) return AgeEligibility.Future
    val eligibleYear = birth.year + policy.minimumYears
    // A 29 February birthday counts as 1 March when the eligible year is not a leap year.
    val eligibleDate = if (
        birth.month == 2 &&
        birth.day == 29 &&
        !isLeap(eligibleYear)
    ) {
        // Born 2008-02-29 with an 18-year minimum, the eligible year 2026 is not a leap year, so
        // eligibility starts on 2026-03-01.
        CalendarDate(eligibleYear, 3, 1)
    } else {
        CalendarDate(eligibleYear, birth.month, birth.day)
    }
    // Eligibility starts on the birthday itself: someone born 2006-05-10 meets an 18-year minimum
    // from 2024-05-10.
    return if (today.order() >= eligibleDate.order()) {
        AgeEligibility.Eligible
    } else {
        AgeEligibility.UnderAge
    }
}
