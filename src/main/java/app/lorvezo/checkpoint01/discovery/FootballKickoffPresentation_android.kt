package app.lorvezo.checkpoint01.discovery

import app.lorvezo.checkpoint01.account.FootballMatch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Formats a confirmed kickoff in the device time zone; falls back to the label when unconfirmed or unparsable.
fun footballKickoffForDevice(match: FootballMatch): String {
    // Instant.parse accepts only an ISO-8601 instant. On a parse failure, runCatching returns
    // kickoffLabel instead of throwing.
    if (match.kickoffConfirmed && match.kickoffUtc != null) {
        return runCatching {
            val instant = Instant.parse(match.kickoffUtc)
            // The hours follow the device zone, so devices in different zones show different
            // times.
            DateTimeFormatter.ofPattern("dd/MM/yyyy \u00b7 HH:mm", Locale.ITALIAN)
                .withZone(ZoneId.systemDefault())
                .format(instant)
        }.getOrElse { match.kickoffLabel }
    }
    return match.kickoffLabel
}
