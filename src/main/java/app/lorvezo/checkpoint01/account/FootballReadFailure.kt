/*
 * Exception tagged with a failure code, whose enum name becomes the message.
 */
package app.lorvezo.checkpoint01.account

class FootballReadFailure(val stage: FootballReadFailureCode) : Exception(stage.name)
