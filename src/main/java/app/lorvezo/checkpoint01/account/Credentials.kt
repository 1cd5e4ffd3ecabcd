/*
 * Holds the email and password that the gateway's login receives.
 */
package app.lorvezo.checkpoint01.account

class Credentials(val email: String, val password: String)
