/*
 * Builds the body of an exit prompt as a ColumnScope lambda: an Italian message saying the session
 * and selected Club persist according to access preferences, then a row with two buttons. Both
 * buttons set the shared exitConfirmation flag back to false. Only "Sì" also calls onExitApp.
 */
package app.lorvezo.checkpoint01

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.lorvezo.checkpoint01.login.ActionButton
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginTypography

internal fun exitConfirmationContent(
    typography: LoginTypography,
    onExitApp: () -> Unit,
    exitConfirmation: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    Label(
        "Chiudere LorveZo? La sessione e il Club selezionato resteranno memorizzati secondo le preferenze di accesso.",
        typography.body,
    )
    Spacer(Modifier.height(20.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weight 1f on each button splits the row width evenly after the 12.dp gap. The exit-no
        // and exit-yes test tags let UI tests find the buttons.
        ActionButton(
            "No",
            typography,
            { exitConfirmation.value = false },
            Modifier.weight(1f).testTag("exit-no"),
        )
        ActionButton(
            "Sì",
            typography,
            {
                // The flag is reset before onExitApp runs, so the state is already false whatever
                // the callback then does.
                exitConfirmation.value = false
                onExitApp()
            },
            Modifier.weight(1f).testTag("exit-yes"),
            true,
        )
    }
}
