/*
 * Holds the document version ids, locale, jurisdiction, age policy and consent flags; toString
 * hides every value.
 */
package app.lorvezo.checkpoint01.account

class LegalPresentation(
    val termsVersionId: String,
    val privacyNoticeVersionId: String,
    val locale: String,
    val jurisdiction: String,
    val agePolicyId: String,
    val termsAccepted: Boolean,
    val privacyNoticePresented: Boolean,
) {
    override fun toString() = "LegalPresentation(redacted)"
}
