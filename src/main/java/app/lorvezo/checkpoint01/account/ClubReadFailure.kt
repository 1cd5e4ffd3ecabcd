package app.lorvezo.checkpoint01.account

/**
 * Exception carrying a failure code whose enum name becomes the message.
 */
class ClubReadFailure(val stage: ClubReadFailureCode) : Exception(stage.name)
