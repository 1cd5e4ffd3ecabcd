/*
 * Immutable state for the login preview: each method returns a changed copy. Feedback keeps only
 * the latest requested action, and dismissFeedback clears it back to null.
 */
package app.lorvezo.checkpoint01.login

data class LoginPreviewState(
    val passwordVisible: Boolean = false,
    val remainConnected: Boolean = true,
    val feedback: PreviewAction? = null,
) {
    fun togglePassword(): LoginPreviewState = copy(passwordVisible = !passwordVisible)
    fun setRemainConnected(value: Boolean): LoginPreviewState = copy(remainConnected = value)
    fun request(action: PreviewAction): LoginPreviewState = copy(feedback = action)
    fun dismissFeedback(): LoginPreviewState = copy(feedback = null)
}
