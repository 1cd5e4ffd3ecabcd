/*
 * Lists the login preview's actions, each paired with its Italian title text.
 */
package app.lorvezo.checkpoint01.login

enum class PreviewAction(val title: String) {
    SignIn("Accedi"),
    Register("Registrati"),
    Recover("Recupera password"),
    Terms("Termini e condizioni d'uso"),
    Privacy("Privacy"),
}
