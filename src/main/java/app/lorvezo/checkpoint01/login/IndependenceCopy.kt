/*
 * Holds the short and full independence notice texts, and the key under which showing the full
 * notice is recorded.
 */
package app.lorvezo.checkpoint01.login

object IndependenceCopy {
    const val Short = "Progetto indipendente. Non ufficiale FC Internazionale Milano."
    const val Full = "LorveZo è una piattaforma indipendente dedicata alla vita e alla gestione dei Club. " +
        "Non è un prodotto ufficiale di FC Internazionale Milano e non è affiliata, approvata o gestita dalla società."
    const val DisplayKey = "independence_notice_v1_seen"
}
