/*
 * Provides two Compose inputs for an editor form. The first shows an ISO offset date-time string
 * as a local "dd/MM/yyyy HH:mm" button label. Tapping it opens a date dialog and then a time
 * dialog, and the picked moment goes to onChange as an ISO offset string in the device zone. The
 * second lets the user pick a gallery image and decodes a downscaled preview kept only in local
 * state. It reports through onSelected whether that preview is usable.
 */
package app.lorvezo.checkpoint01.discovery

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import app.lorvezo.checkpoint01.login.ActionButton
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

@Composable
fun PresidentDateTimeInput(label: String, value: String, onChange: (String) -> Unit) {
    val typography = loginTypography(); val context = LocalContext.current
    // A blank or unparseable value falls back to now, so the dialogs open at the current date and
    // time.
    val current = remember(value) { runCatching { OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()) }.getOrDefault(ZonedDateTime.now()) }
    // If formatting fails, the raw value is shown as the label.
    val fmt = remember(value) { if (value.isBlank()) "Seleziona data e ora" else runCatching { current.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) }.getOrDefault(value) }
    Column { Label(label, typography.small.copy(color = LoginColors.white)); Spacer(Modifier.height(7.dp))
        // The Android date dialog counts months from zero, hence -1 when opening and +1 when
        // building the result: picking March yields 2, stored as 3. The time dialog uses 24-hour
        // mode.
        ActionButton(fmt, typography, { DatePickerDialog(context, { _, y, month, day -> TimePickerDialog(context, { _, hour, minute -> onChange(LocalDateTime.of(y, month + 1, day, hour, minute).atZone(ZoneId.systemDefault()).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)) }, current.hour, current.minute, true).show() }, current.year, current.monthValue - 1, current.dayOfMonth).show() },
            Modifier.fillMaxWidth().testTag("president-date-${label.lowercase().replace(' ', '-')}"))
    }
}

@Composable
fun PresidentCoverPreviewSelector(hasCover: Boolean, onSelected: (Boolean) -> Unit, editable: Boolean) {
    val typography = loginTypography(); val context = LocalContext.current
    // The preview is never persisted and is lost when this composable leaves composition.
    var preview by remember { mutableStateOf<ImageBitmap?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Any failure (non-image type, missing stream, unread bounds, null decode) turns into
            // null, so onSelected(false).
            preview = runCatching {
                require(context.contentResolver.getType(uri).orEmpty().startsWith("image/"))
                // This first pass reads only the dimensions; the stream is opened again for the
                // real decode.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
                require(bounds.outWidth > 0 && bounds.outHeight > 0)
                // Smallest power-of-two sample size (up to 32) that keeps both sides within 1200 px.
                val sample = generateSequence(1) { it * 2 }.takeWhile { it <= 32 }.firstOrNull { bounds.outWidth / it <= 1200 && bounds.outHeight / it <= 1200 } ?: 32
                // For a 4000x3000 image, sizes 1 and 2 leave a side above 1200, so 4 is chosen,
                // giving about 1000x750.
                val decoded = BitmapFactory.Options().apply { inSampleSize = sample }
                val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decoded) }
                require(bitmap != null)
                bitmap.asImageBitmap()
            }.getOrNull(); onSelected(preview != null)
        }
    }
    Column {
        // The preview shows only when the caller also reports a cover. Otherwise, if editable, the
        // picker button appears instead.
        if (hasCover && preview != null) {
            Image(preview!!, "Anteprima cover selezionata", Modifier.fillMaxWidth().heightIn(max = 180.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.height(10.dp))
            // Clearing the preview reports false right away; the lambda is remembered per
            // onSelected.
            if (editable) ActionButton("Rimuovi cover (non salvata)", typography, remember(onSelected) { { preview = null; onSelected(false) } }, Modifier.fillMaxWidth())
        }
        else if (editable) ActionButton("Seleziona cover dalla galleria", typography, remember(picker) { { picker.launch("image/*") } }, Modifier.fillMaxWidth().testTag("president-cover-picker"))
    }
}
