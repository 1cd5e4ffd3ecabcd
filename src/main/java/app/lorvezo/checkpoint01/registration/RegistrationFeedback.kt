/*
 * Fixed Italian title and message pairs for three informational notices: a preview notice that no
 * account is created and no email is sent, and two placeholders for the terms and privacy
 * documents.
 */
package app.lorvezo.checkpoint01.registration

internal enum class RegistrationFeedback(val title: String, val message: String) {
    Preview(
        title = "Anteprima CP03",
        message = "Anteprima CP03: nessun account creato. Nessuna email inviata.",
    ),
    Terms(
        title = "Termini e condizioni d’uso",
        message = "Documento non ancora disponibile nel CP03. Nessuna accettazione viene registrata.",
    ),
    Privacy(
        title = "Privacy",
        message = "Documento non ancora disponibile nel CP03. Nessun consenso viene richiesto o registrato.",
    ),
}
