/*
 * Plain JUnit tests, with no Robolectric, of the registration rules: evaluateAge under
 * AgePolicy.ItalyBeta, CalendarDate validity and display, and RegistrationState's submit, blur,
 * edit, setTerms and clear. Every check uses a fixed today, so the expected ages never drift. Each
 * RegistrationState call returns a new state whose errors map is rebuilt. The live flag picks the
 * wording: only the non-live text names the age threshold, and only non-live success gives Preview
 * feedback.
 */
package app.lorvezo.checkpoint01

import app.lorvezo.checkpoint01.registration.AgeEligibility
import app.lorvezo.checkpoint01.registration.AgePolicy
import app.lorvezo.checkpoint01.registration.CalendarDate
import app.lorvezo.checkpoint01.registration.RegistrationFeedback
import app.lorvezo.checkpoint01.registration.RegistrationField
import app.lorvezo.checkpoint01.registration.RegistrationState
import app.lorvezo.checkpoint01.registration.evaluateAge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the registration form rests on: Italy's age policy, calendar dates, field checks. */
class RegistrationRulesTest {
    private val italy = AgePolicy.ItalyBeta
    /**
     * Fixed reference date; with a 14-year minimum, 10 May 2010 is the latest eligible birth date.
     */
    private val today = CalendarDate(2024, 5, 10)

    private fun age(birth: CalendarDate?, on: CalendarDate = today) = evaluateAge(birth, on, italy)

    @Test
    fun italyAdmitsFromTheFourteenthBirthday() {
        assertEquals("IT", italy.jurisdiction)
        assertEquals(14, italy.minimumYears)
        // Born 10 May 2010 turns 14 exactly today and is Eligible; one day later is UnderAge.
        assertEquals(AgeEligibility.Eligible, age(CalendarDate(2010, 5, 10)))
        assertEquals(AgeEligibility.UnderAge, age(CalendarDate(2010, 5, 11)))
        assertEquals(AgeEligibility.Eligible, age(CalendarDate(1950, 12, 31)))
        // Born on 29 February: the birthday counts as 1 March in a common year.
        assertEquals(AgeEligibility.UnderAge, age(CalendarDate(2012, 2, 29), CalendarDate(2026, 2, 28)))
        assertEquals(AgeEligibility.Eligible, age(CalendarDate(2012, 2, 29), CalendarDate(2026, 3, 1)))
        // Born today is young, not future; tomorrow is future.
        assertEquals(AgeEligibility.UnderAge, age(today))
        assertEquals(AgeEligibility.Future, age(CalendarDate(2024, 5, 11)))
        assertEquals(AgeEligibility.Future, age(CalendarDate(2025, 1, 1)))
        // A blank jurisdiction and minimums of 0 or 151 are refused when the policy is built.
        assertThrows(IllegalArgumentException::class.java) { AgePolicy(" ", 14) }
        assertThrows(IllegalArgumentException::class.java) { AgePolicy("IT", 0) }
        assertThrows(IllegalArgumentException::class.java) { AgePolicy("IT", 151) }
    }

    @Test
    fun impossibleDatesAreRejected() {
        assertEquals(AgeEligibility.Missing, age(null))
        // Feb 31, Feb 29 in 2001 and in 1900 (a century year not divisible by 400), Apr 31, months
        // 13 and 0, day 0 and year 0 are all InvalidDate; the assertion message shows the date.
        for (bad in listOf(
            CalendarDate(2000, 2, 31), CalendarDate(2001, 2, 29), CalendarDate(1900, 2, 29),
            CalendarDate(2000, 4, 31), CalendarDate(2000, 13, 1), CalendarDate(2000, 0, 1),
            CalendarDate(2000, 1, 0), CalendarDate(0, 1, 1),
        )) assertEquals(bad.display(), AgeEligibility.InvalidDate, age(bad))
        // 2000 is divisible by 400, so 29 February 2000 is a real date.
        assertEquals(AgeEligibility.Eligible, age(CalendarDate(2000, 2, 29)))
        assertEquals(AgeEligibility.Eligible, age(CalendarDate(2004, 12, 31)))
        // A failed clock outranks everything, even a missing birth date.
        assertEquals(AgeEligibility.InvalidReferenceDate, age(null, CalendarDate(0, 0, 0)))
        // 2023 is a common year, so a reference date of 29 February 2023 is itself invalid.
        assertEquals(AgeEligibility.InvalidReferenceDate, age(CalendarDate(2000, 1, 1), CalendarDate(2023, 2, 29)))
        // Display is day/month/year with two-digit day and month.
        assertEquals("05/03/2010", CalendarDate(2010, 3, 5).display())
    }

    @Test
    fun submitChecksEveryFieldAndRebuildsTheErrors() {
        // An empty form submitted live flags every field and gives no feedback.
        val empty = RegistrationState().submit(today, italy, live = true)
        assertEquals(RegistrationField.entries.toSet(), empty.errors.keys)
        assertNull(empty.feedback)
        assertEquals("Seleziona la data di nascita.", empty.errors[RegistrationField.BirthDate])

        val valid = RegistrationState(
            firstName = "Anna", lastName = "Rossi", email = " anna@lorvezo.test ",
            birthDate = CalendarDate(2010, 5, 10), password = " x ", termsChecked = true,
        )
        // Surrounding spaces do not fail the email check, and " x " counts as a nonblank password.
        assertEquals(emptyMap<RegistrationField, String>(), valid.submit(today, italy, live = true).errors)
        assertNull(valid.submit(today, italy, live = true).feedback)
        assertEquals(RegistrationFeedback.Preview, valid.submit(today, italy, live = false).feedback)
        // Errors of fields that became valid disappear on the next submit.
        assertEquals(emptyMap<RegistrationField, String>(), empty.copy(
            firstName = "Anna", lastName = "Rossi", email = "anna@lorvezo.test",
            birthDate = CalendarDate(2010, 5, 10), password = "x", termsChecked = true,
        ).submit(today, italy, live = true).errors)

        fun errors(state: RegistrationState) = state.submit(today, italy, live = true).errors.keys
        // Whitespace-only names fail, and only the offending fields appear in errors.
        assertEquals(setOf(RegistrationField.FirstName, RegistrationField.LastName), errors(valid.copy(firstName = " ", lastName = "\t")))
        assertEquals(setOf(RegistrationField.Password), errors(valid.copy(password = "   ")))
        // Rejected: domain without a dot, a space, no local part, a double @, a trailing dot, and
        // empty.
        for (email in listOf("anna@lorvezo", "anna lorvezo@x.it", "@lorvezo.test", "anna@@lorvezo.test", "anna@lorvezo.", ""))
            assertEquals(email, setOf(RegistrationField.Email), errors(valid.copy(email = email)))
        assertEquals(setOf(RegistrationField.Terms), errors(valid.copy(termsChecked = false)))

        val young = valid.copy(birthDate = CalendarDate(2010, 5, 11))
        // The live under-age text does not state the threshold; the non-live one names 14 years.
        assertEquals("Requisiti di età non soddisfatti per la registrazione.",
            young.submit(today, italy, live = true).errors[RegistrationField.BirthDate])
        assertTrue(young.submit(today, italy, live = false).errors.getValue(RegistrationField.BirthDate).contains("almeno 14 anni"))
        // An impossible date and a future one get the same message.
        for (date in listOf(CalendarDate(2010, 2, 31), CalendarDate(2024, 5, 11)))
            assertEquals("Seleziona una data di nascita valida, non futura.",
                valid.copy(birthDate = date).submit(today, italy, live = true).errors[RegistrationField.BirthDate])
    }

    @Test
    fun blurTermsAndEditsTouchOnlyTheirField() {
        // Blur checks only the named field, so the other empty fields gain no error.
        val blurred = RegistrationState(email = "x").blur(RegistrationField.Email, today, italy, live = true)
        assertEquals(setOf(RegistrationField.Email), blurred.errors.keys)
        assertEquals(emptySet<RegistrationField>(),
            blurred.edit(RegistrationField.Email, "a@b.it").blur(RegistrationField.Email, today, italy, live = true).errors.keys)

        val unticked = RegistrationState().submit(today, italy, live = true)
        assertFalse(RegistrationField.Terms in unticked.setTerms(true).errors)
        assertTrue(RegistrationField.Terms in unticked.setTerms(false).errors)
        // setTerms(true) removes only the Terms error and leaves all others as they were.
        assertEquals(unticked.errors - RegistrationField.Terms, unticked.setTerms(true).errors)

        // Birth date and terms change only through their own controls; the password stays out of logs.
        assertEquals(unticked, unticked.edit(RegistrationField.BirthDate, "10/05/2010").edit(RegistrationField.Terms, "true"))
        val secret = RegistrationState(email = "anna@lorvezo.test", password = "Segreta-1")
        // toString hides the email as well as the password.
        assertFalse(secret.toString().contains("Segreta") || secret.toString().contains("anna"))
        assertEquals(RegistrationState(), secret.clear())
    }
}
