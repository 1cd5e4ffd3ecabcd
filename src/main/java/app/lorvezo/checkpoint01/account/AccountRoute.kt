/*
 * Screens the account flow can show; AccountViewState starts on LOGIN by default.
 */
package app.lorvezo.checkpoint01.account

enum class AccountRoute { LOGIN, REGISTRATION, EMAIL_PENDING, LEGAL_REVIEW, CLUB_DISCOVERY, CLUB_ENTRY, HOME }
