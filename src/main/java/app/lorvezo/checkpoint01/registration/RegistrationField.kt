/*
 * Names the six registration form inputs, including the terms entry.
 */
package app.lorvezo.checkpoint01.registration

internal enum class RegistrationField {
    FirstName,
    LastName,
    Email,
    BirthDate,
    Password,
    Terms,
}
