/*
 * Abstracts a one-time flag: whether a notice was already shown, and recording that it was.
 */
package app.lorvezo.checkpoint01.login

interface NoticeDisplayStore {
    fun hasBeenDisplayed(): Boolean

    fun markDisplayed()
}
