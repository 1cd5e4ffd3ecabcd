/*
 * Chooses between the two possible starting screens, Splash and Login.
 */
package app.lorvezo.checkpoint01.login

enum class StartDestination {
    Splash,
    Login,
}
