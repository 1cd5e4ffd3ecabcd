/*
 * Holds a legal gate status, the terms and privacy texts, and whether a notice must be presented;
 * requireComplete lets a caller refuse an undetermined or partial review.
 */
package app.lorvezo.checkpoint01.account

/**
 * An INDETERMINATE review carries no documents.
 */
class LegalReview(
    val status: LegalGateStatus,
    val terms: LegalText?,
    val privacy: LegalText?,
    val noticePresentationRequired: Boolean,
) {
    /**
     * Throws LEGAL_UNCERTAIN unless the status is determined and both documents are present.
     */
    fun requireComplete() {
        if (status == LegalGateStatus.INDETERMINATE || terms == null || privacy == null) {
            throw AccountFailure(AccountError.LEGAL_UNCERTAIN)
        }
    }
}
