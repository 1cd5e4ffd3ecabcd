/*
 * Runs one save call and reports the outcome through two Compose state holders. The saved draft
 * goes to onSucceeded; any other failure sets a fixed message in feedback.
 */
package app.lorvezo.checkpoint01.discovery

import androidx.compose.runtime.MutableState
import app.lorvezo.checkpoint01.account.PresidentEventCommand
import app.lorvezo.checkpoint01.account.PresidentEventDraft
import java.util.concurrent.CancellationException

suspend fun saveDraft(
    onSave: suspend (PresidentEventCommand) -> PresidentEventDraft,
    command: PresidentEventCommand,
    onSucceeded: (PresidentEventDraft) -> Unit,
    feedback: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        onSucceeded(onSave(command))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        feedback.value = "Salvataggio non confermato: verifica le bozze prima di riprovare. Nessuna pubblicazione."
    } finally {
        saving.value = false
    }
}
