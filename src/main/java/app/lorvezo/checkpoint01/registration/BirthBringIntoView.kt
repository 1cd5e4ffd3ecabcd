package app.lorvezo.checkpoint01.registration

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState

/**
 * Brings the birth field into view, but only while it is focused.
 */
suspend fun bringBirthIntoViewIfFocused(
    birthBringIntoView: BringIntoViewRequester,
    birthFocused: MutableState<Boolean>,
) {
    // Focus is checked when this runs, so a late request after focus leaves does nothing.
    if (birthFocused.value) birthBringIntoView.bringIntoView()
}
