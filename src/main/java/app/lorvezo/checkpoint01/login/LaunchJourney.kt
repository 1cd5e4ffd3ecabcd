/*
 * Moves the launch flow from splash to login, deciding once whether to show the full notice. Call
 * finishSplash before acknowledgeNotice: either call changes nothing outside its expected state.
 */
package app.lorvezo.checkpoint01.login

class LaunchJourney(private val store: NoticeDisplayStore) {
    var state: LaunchState = LaunchState()
        private set

    fun finishSplash(): LaunchState {
        if (state.destination == StartDestination.Splash) {
            // If the store fails to answer, it counts as not yet shown, so the notice appears.
            val shouldShow = !runCatching { store.hasBeenDisplayed() }.getOrDefault(false)
            state = LaunchState(StartDestination.Login, shouldShow)
        }
        return state
    }

    fun acknowledgeNotice(): LaunchState {
        if (state.destination == StartDestination.Login && state.showFullNotice) {
            // The notice is hidden even if recording it fails.
            runCatching { store.markDisplayed() }
            state = state.copy(showFullNotice = false)
        }
        return state
    }
}
