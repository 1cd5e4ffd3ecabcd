/*
 * Android side of the registration date handling: it reads the device's local date, shows the
 * system date-picker dialog for a birth date, and forwards the system back button. The dialog
 * opens when the picker enters composition and is dismissed when it leaves or the context changes.
 * Selections and user dismissals always reach the latest callbacks passed in.
 */
package app.lorvezo.checkpoint01.registration

import android.app.DatePickerDialog

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

import java.util.Calendar
import java.util.GregorianCalendar

internal fun platformLocalToday(): CalendarDate {
    // Calendar months are zero-based, so adding 1 gives 1..12; for example, a Calendar value of 2
    // becomes month 3.
    val today = GregorianCalendar()
    return CalendarDate(
        year = today.get(Calendar.YEAR),
        month = today.get(Calendar.MONTH) + 1,
        day = today.get(Calendar.DAY_OF_MONTH),
    )
}

@Composable
internal fun NativeBirthDatePicker(
    date: CalendarDate?,
    onSelected: (CalendarDate) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Updated state lets the long-lived dialog call the newest lambdas without being recreated on
    // recomposition.
    val currentOnSelected = rememberUpdatedState(onSelected)
    val currentOnDismiss = rememberUpdatedState(onDismiss)

    DisposableEffect(context) {
        // The date is read only when the effect starts, because the effect's only key is context;
        // null or invalid input falls back to today.
        val initialDate = date?.takeIf(CalendarDate::isValid) ?: platformLocalToday()
        val dialog = DatePickerDialog(
            context,
            { _, year, month, day ->
                currentOnSelected.value(
                    CalendarDate(
                        year = year,
                        month = month + 1,
                        day = day,
                    ),
                )
            },
            initialDate.year,
            initialDate.month - 1,
            initialDate.day,
        )

        // A birth date cannot lie in the future.
        dialog.datePicker.maxDate = System.currentTimeMillis()
        dialog.setOnDismissListener { currentOnDismiss.value() }
        dialog.show()
        // The listener is cleared before dismissing, so tearing the dialog down never reports a
        // user dismissal through onDismiss.
        onDispose {
            dialog.setOnDismissListener(null)
            dialog.dismiss()
        }
    }
}

@Composable
internal fun NativeRegistrationBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}
