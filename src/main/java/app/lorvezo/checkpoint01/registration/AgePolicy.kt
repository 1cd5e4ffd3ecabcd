/*
 * Pairs a jurisdiction code with a minimum age in years; construction throws
 * IllegalArgumentException for a blank jurisdiction or an age outside 1..150.
 */
package app.lorvezo.checkpoint01.registration

internal data class AgePolicy(
    val jurisdiction: String,
    val minimumYears: Int,
) {
    init {
        require(jurisdiction.isNotBlank())
        require(minimumYears in 1..150)
    }

    companion object {
        val ItalyBeta = AgePolicy(jurisdiction = "IT", minimumYears = 14)
    }
}
