/*
 * Starts on the splash with the full notice hidden.
 */
package app.lorvezo.checkpoint01.login

data class LaunchState(
    val destination: StartDestination = StartDestination.Splash,
    val showFullNotice: Boolean = false,
)
