package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.account.FootballMatch
import app.lorvezo.checkpoint01.account.FootballStanding
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography

// Match card: competition and date, title, score or kickoff time, optional round and status.
@Composable
private fun FootballMatchPanel(
    match: FootballMatch,
    modifier: Modifier = Modifier,
) {
    val type = loginTypography()
    StandardPanel(modifier = modifier.fillMaxWidth()) {
        Label("${match.competitionLabel} · ${match.dateLabel}", type.small.copy(color = LoginColors.Gray))
        Spacer(Modifier.height(8.dp))
        Label(match.title, type.heading.copy(fontSize = 19.sp, lineHeight = 23.sp))
        Spacer(Modifier.height(8.dp))
        // A score, when present, takes precedence over the kickoff time. A kickoff time that is
        // not confirmed shows the fixed placeholder text instead.
        Label(
            text = match.scoreLabel ?: if (match.kickoffConfirmed) footballKickoffForDevice(match) else "Orario da confermare",
            style = type.body.copy(color = LoginColors.White, fontWeight = FontWeight.SemiBold),
        )
        // A null or blank round skips both the spacer and the label, so no empty gap is left. The
        // check also smart-casts round to non-null.
        if (!match.round.isNullOrBlank()) {
            Spacer(Modifier.height(5.dp))
            Label(match.round, type.small.copy(color = LoginColors.Gray))
        }
        Spacer(Modifier.height(5.dp))
        Label(match.status, type.small.copy(color = LoginColors.Gray))
    }
}

// Standings row: rank, team, games played and points.
@Composable
private fun FootballStandingPanel(
    standing: FootballStanding,
    modifier: Modifier = Modifier,
) {
    val type = loginTypography()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 45.dp)
            .background(LoginColors.Night, RoundedCornerShape(8.dp))
            .border(1.dp, LoginColors.Steel.copy(alpha = 0.65f), RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 32dp rank column keeps team names aligned across rows, whether the rank has
        // one digit or two.
        Label(
            standing.rank.toString(),
            type.body.copy(color = LoginColors.Electric, fontWeight = FontWeight.SemiBold),
            modifier = Modifier.width(32.dp),
        )
        // Weight 1f gives the team name the leftover width, which pushes played and points to the
        // right edge.
        Label(standing.team, type.body.copy(color = LoginColors.White), modifier = Modifier.weight(1f))
        // A null played count shows a dash, so the row reads "– PG" rather than "null PG".
        Label("${standing.played ?: "–"} PG", type.small.copy(color = LoginColors.Gray))
        Spacer(Modifier.width(10.dp))
        Label(
            "${standing.points} pt",
            type.body.copy(color = LoginColors.White, fontWeight = FontWeight.SemiBold),
        )
    }
}
