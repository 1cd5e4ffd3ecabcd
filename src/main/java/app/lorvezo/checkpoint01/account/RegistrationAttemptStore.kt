package app.lorvezo.checkpoint01.account

/** Store that holds the current registration attempt. */
interface RegistrationAttemptStore {
    /**
     * Any returned attempt has already passed the UUID check in RegistrationAttempt's constructor.
     */
    fun getOrCreate(newKey: () -> String): RegistrationAttempt
    fun beginHumanAttempt(newKey: () -> String): RegistrationAttempt
    fun write(attempt: RegistrationAttempt)
    fun read(): RegistrationAttempt?
}
