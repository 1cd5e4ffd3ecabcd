/*
 * These are the gate outcomes; LegalHttpClient selects one by matching the server's status string
 * exactly.
 */
package app.lorvezo.checkpoint01.account

enum class LegalGateStatus {
    CURRENT,
    TERMS_UPDATE_REQUIRED,
    INDETERMINATE,
}
