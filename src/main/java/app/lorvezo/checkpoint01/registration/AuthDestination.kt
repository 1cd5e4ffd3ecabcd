/*
 * Two-screen auth state where register always yields Registration and back always yields Login,
 * whatever the current value.
 */
package app.lorvezo.checkpoint01.registration

internal enum class AuthDestination {
    Login,
    Registration;

    fun register(): AuthDestination = Registration

    fun back(): AuthDestination = Login
}
