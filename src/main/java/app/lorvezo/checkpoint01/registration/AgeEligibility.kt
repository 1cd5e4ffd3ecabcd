/*
 * Lists each outcome an age check can report, from missing input to eligible.
 */
package app.lorvezo.checkpoint01.registration

internal enum class AgeEligibility {
    Missing,
    InvalidDate,
    InvalidReferenceDate,
    Future,
    UnderAge,
    Eligible,
}
