/*
 * Exception carrying an AccountError; the message is the code's name, with an optional retry delay
 * in seconds.
 */
package app.lorvezo.checkpoint01.account

class AccountFailure(val code: AccountError, val retryAfterSeconds: Long? = null) : Exception(code.name)
