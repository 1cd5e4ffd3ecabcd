package app.lorvezo.checkpoint01.account

/**
 * RegistrationEntry fills commandId and attemptKey with the same stored attempt key.
 */
class RegistrationCommand(
    val commandId: String,
    val attemptKey: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val password: String,
    val birthYear: Int,
    val birthMonth: Int,
    val birthDay: Int,
    val legal: LegalPresentation,
)
