/*
 * Holds the terms and privacy texts, and construction fails if both carry the same id.
 */
package app.lorvezo.checkpoint01.account

data class LegalDocumentPair(
    val terms: LegalText,
    val privacy: LegalText,
) {
    init {
        require(terms.id != privacy.id)
    }
}
