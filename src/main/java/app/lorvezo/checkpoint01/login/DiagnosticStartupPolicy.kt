/*
 * Sets the shortest time, in milliseconds, the startup splash stays up.
 */
package app.lorvezo.checkpoint01.login

object DiagnosticStartupPolicy {
    const val MinimumSplashMillis = 1_000L
}
