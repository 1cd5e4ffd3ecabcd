package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.LorveZoBackHandler
import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.account.ClubSnapshot
import app.lorvezo.checkpoint01.account.FootballSnapshot
import app.lorvezo.checkpoint01.account.PresidentEventCommand
import app.lorvezo.checkpoint01.account.PresidentEventDraft
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography
import kotlinx.coroutines.CancellationException

@Composable
fun ClubHomeScreen(
    state: AccountViewState,
    onRefresh: () -> Unit,
    onChangeClub: () -> Unit,
    onRequestExit: () -> Unit,
    presidentEnabled: Boolean = false,
    onLoadEventDrafts: suspend () -> List<PresidentEventDraft> = { emptyList() },
    onCreateEventDraft: suspend (PresidentEventCommand) -> PresidentEventDraft = { error("no event writer") },
    onEditEventDraft: suspend (String, PresidentEventCommand) -> PresidentEventDraft = { _, _ -> error("no event writer") },
    snapshot: FootballSnapshot? = null,
    footballError: String? = null,
    onFootballRefresh: () -> Unit = {},
    clubSnapshot: ClubSnapshot? = null,
    clubSnapshotError: String? = null,
    clubSnapshotStale: Boolean = false,
    onClubSnapshotRefresh: () -> Unit = {},
) {
    // Nothing is drawn until both the home payload and a selected club exist. The screen stays
    // empty rather than showing partial content.
    val home = state.home ?: return
    // The selected club supplies the fallback name and the locality shown on the Club tab.
    val stableClub = state.selectedClub ?: return
    val typography = loginTypography()
    val uriHandler = LocalUriHandler.current
    val content = home.content
    val club = content["club"] as? Map<*, *>
    // The name comes from the first source that has one: the club snapshot, then a non-blank
    // "name" in the home content, then the selected club. A blank content name falls through to
    // the selected club.
    val clubName = clubSnapshot?.name
        ?: (club?.get("name") as? String)?.takeIf(String::isNotBlank)
        ?: stableClub.name
    val nextAppointment = snapshot?.next
    // When a club snapshot exists, it decides the next event even if its nextEvent is null. In
    // that case the home content's "next_event" is ignored and "Nessun evento" is shown.
    val nextEvent = if (clubSnapshot != null) {
        clubSnapshot.nextEvent?.let {
            // The keys match those of the home content map, so the ticket and Eventi tab read
            // either source the same way. No "location" key is set here, so the location line
            // stays blank for snapshot events.
            mapOf(
                "title" to it.title,
                "description" to it.description,
                "start_at" to it.startAt,
                "end_at" to it.endAt,
                "status" to it.status,
            )
        }
    } else {
        // The raw home content is used only when there is no club snapshot at all.
        content["next_event"] as? Map<*, *>
    }
    val venueNotice = content["venue_notice"] as? Map<*, *>
    // A missing or non-list "news" gives an empty list. Entries that are not maps are dropped, so
    // indexes in test tags count only the kept items.
    val newsItems = (content["news"] as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }
    // All screen state here is keyed on home.clubId. Switching club resets the tab, football tab,
    // menus, editor, loaded drafts and the save message.
    var destination by remember(home.clubId) { mutableStateOf(Destination.HOME) }
    var footballTab by remember(home.clubId) { mutableStateOf("Partite") }
    // Drafting needs both the feature flag and a role of exactly "PRESIDENT". Every president
    // overlay below checks this again, so it hides if either turns false while a flag is still
    // set.
    val canDraftEvents = presidentEnabled && home.role == "PRESIDENT"
    var showEventMenu by remember(home.clubId) { mutableStateOf(false) }
    var showDraftList by remember(home.clubId) { mutableStateOf(false) }
    var draftListLoading by remember(home.clubId) { mutableStateOf(false) }
    var draftListError by remember(home.clubId) { mutableStateOf<String?>(null) }
    var eventDrafts by remember(home.clubId) { mutableStateOf<List<PresidentEventDraft>>(emptyList()) }
    var editingDraft by remember(home.clubId) { mutableStateOf<PresidentEventDraft?>(null) }
    var showEventEditor by remember(home.clubId) { mutableStateOf(false) }
    var eventDraftResult by remember(home.clubId) { mutableStateOf<String?>(null) }

    // Loads the drafts each time the picker is opened.
    LaunchedEffect(showDraftList, home.clubId) {
        // The effect restarts whenever the picker opens or closes. Closing it cancels any load
        // still running, and each opening reloads the list.
        if (!showDraftList || !canDraftEvents) return@LaunchedEffect
        draftListLoading = true
        draftListError = null
        try {
            // On failure, eventDrafts keeps its previous value, so the picker may show older
            // drafts next to the error.
            eventDrafts = onLoadEventDrafts()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the picker or switching club does not show
            // as a load error.
            throw e
        } catch (e: Exception) {
            draftListError = "Impossibile caricare le bozze autorizzate."
        } finally {
            // This runs on cancellation too, so a reopened picker never starts stuck in the
            // loading state.
            draftListLoading = false
        }
    }
    // Back returns to Home first, then asks to exit.
    LorveZoBackHandler(true) {
        if (destination != Destination.HOME) {
            destination = Destination.HOME
        } else {
            onRequestExit()
        }
    }
    // These three screens are reached from inside Home and show a back row instead of the large
    // header. Eventi, Notizie and Club keep the header with their own label.
    val isDetail = destination in setOf(Destination.CALENDARIO, Destination.NOTIFICHE, Destination.AVVISO)
    val screenLabel = when (destination) {
        Destination.HOME -> "Home"
        Destination.EVENTI -> "Eventi"
        Destination.NOTIZIE -> "Notizie"
        Destination.CLUB -> "Club"
        Destination.CALENDARIO -> "Calendario Inter"
        Destination.NOTIFICHE -> "Notifiche"
        Destination.AVVISO -> "Avviso sede"
    }
    // Accessibility services announce this pane title when the tab changes. It pairs the screen
    // with the club, for example "Eventi" plus the club name.
    val paneDescription =
        "$screenLabel $clubName"

    Column(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF06142F),
                        LoginColors.night,
                        LoginColors.night,
                    ),
                ),
            )
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .semantics { paneTitle = paneDescription }
            .testTag("lorvezo-canonical-home"),
    ) {
        // weight(1f) lets the scrolling area take only the height left after the bottom
        // navigation.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // On wide screens the content is capped at 720dp and centred by the parent's TopCenter
            // alignment.
            Column(
                Modifier
                    .widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            ) {
                if (isDetail) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier
                                .size(48.dp)
                                .clickable(role = Role.Button) { destination = Destination.HOME }
                                .semantics { contentDescription = "Torna alla Home" },
                            contentAlignment = Alignment.Center,
                        ) {
                            HomeSymbolIcon(HomeSymbol.BACK, tint = LoginColors.white)
                        }
                        Label(
                            screenLabel,
                            typography.heading.copy(fontSize = 26.sp, lineHeight = 30.sp),
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                } else {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        // The canvas takes the header row's measured size and draws behind it. The
                        // arc's oval runs from -0.25 to 1.25 of the width. With a start angle of
                        // 175° and a sweep of 170° it traces the upper part through the top. For a
                        // 400×80 header the oval spans x -100..500 and y 3.2..139.2.
                        Canvas(Modifier.matchParentSize()) {
                            drawArc(
                                color = LoginColors.electric.copy(alpha = 0.35f),
                                startAngle = 175f,
                                sweepAngle = 170f,
                                useCenter = false,
                                topLeft = Offset(-size.width * 0.25f, size.height * 0.04f),
                                size = Size(size.width * 1.5f, size.height * 1.70f),
                                style = Stroke(width = 1.6.dp.toPx()),
                            )
                            drawLine(
                                LoginColors.electric.copy(alpha = 0.22f),
                                Offset(size.width * 0.55f, 0f),
                                Offset(size.width, size.height * 0.82f),
                                strokeWidth = 1.dp.toPx(),
                            )
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 80.dp)
                                .padding(horizontal = 12.dp, vertical = 15.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Label(
                                if (destination == Destination.HOME) clubName.uppercase() else screenLabel.uppercase(),
                                typography.heading.copy(fontSize = 28.sp, lineHeight = 32.sp),
                                Modifier
                                    .weight(1f)
                                    .semantics { heading() },
                            )
                            // The bell only shows on Home. Notifiche is then reached only from
                            // here.
                            if (destination == Destination.HOME) {
                                Box(
                                    Modifier
                                        .size(48.dp)
                                        .clickable(role = Role.Button) { destination = Destination.NOTIFICHE }
                                        .semantics { contentDescription = "Apri notifiche" }
                                        .testTag("home-notifications"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    HomeSymbolIcon(HomeSymbol.BELL, tint = LoginColors.white)
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                }

                when (destination) {
                    Destination.HOME -> {
                        // Both tickets share one flag, so either a next match or a next event
                        // marks both as available.
                        val available = nextAppointment != null || nextEvent != null
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            TicketDestination(
                                label = "Prossima partita",
                                title = nextAppointment?.title ?: "Partita non disponibile",
                                meta = nextAppointment?.let {
                                    "${it.competitionLabel} · ${footballKickoffForDevice(it)}"
                                } ?: "",
                                action = "Calendario",
                                kind = HomeArtwork.MATCH,
                                available = available,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("home-next-match"),
                            ) { destination = Destination.CALENDARIO }
                            TicketDestination(
                                label = "Prossimo evento",
                                title = (nextEvent?.get("title") as? String)?.takeIf(String::isNotBlank)
                                    ?: "Nessun evento",
                                meta = nextEvent?.get("location") as? String ?: "",
                                action = "Vedi eventi",
                                kind = HomeArtwork.EVENT,
                                available = available,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("home-next-event"),
                                onSecondaryAction = if (canDraftEvents) {
                                    {
                                        PressableText("Gestisci evento") { showEventMenu = true }
                                    }
                                } else null,
                            ) { destination = Destination.EVENTI }
                        }
                        // The save message stays until the club changes. It is not cleared when
                        // the editor reopens.
                        eventDraftResult?.let { result ->
                            Label(result, typography.small.copy(color = LoginColors.white), Modifier.testTag("president-draft-result"))
                            Spacer(Modifier.height(10.dp))
                        }
                        Spacer(Modifier.height(24.dp))
                        VenueHomeCard(
                            venueNotice,
                            Modifier.fillMaxWidth(),
                        ) { destination = Destination.AVVISO }
                        Spacer(Modifier.height(24.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Label(
                                "NOTIZIE INTER",
                                typography.heading.copy(fontSize = 22.sp, lineHeight = 26.sp),
                                Modifier.weight(1f),
                            )
                            PressableText("Vedi tutte ›") {
                                destination = Destination.NOTIZIE
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        if (newsItems.isEmpty()) {
                            StandardPanel(Modifier.fillMaxWidth().testTag("home-news-empty")) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    HomeSymbolIcon(
                                        HomeSymbol.NOTIZIE,
                                        modifier = Modifier.size(30.dp),
                                        tint = LoginColors.electric,
                                    )
                                    Spacer(Modifier.width(12.dp))
                                    Column {
                                        Label(
                                            "Notizie non disponibili",
                                            typography.body.copy(fontWeight = FontWeight.SemiBold),
                                        )
                                        Spacer(Modifier.height(3.dp))
                                        Label(
                                            "Gli aggiornamenti nerazzurri compariranno qui.",
                                            typography.small.copy(color = LoginColors.gray),
                                        )
                                    }
                                }
                            }
                        } else {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Each card opens its link through the platform URI handler. Tags
                                // use the position in the filtered news list.
                                newsItems.forEachIndexed { index, item ->
                                    EditorialNewsCard(
                                        item = item,
                                        compact = true,
                                        modifier = Modifier
                                            .width(158.dp)
                                            .heightIn(min = 152.dp)
                                            .testTag("home-news-$index"),
                                    ) { uriHandler.openUri(it) }
                                }
                            }
                        }
                    }

                    Destination.EVENTI -> {
                        Label(
                            "Prossimi",
                            typography.heading.copy(fontSize = 22.sp),
                        )
                        Spacer(Modifier.height(12.dp))
                        // This tab lists at most one upcoming event: the same one the Home ticket
                        // shows.
                        if (nextEvent == null) {
                            CompactEventEmptyState(
                                title = "Nessun evento in programma",
                                body = "I prossimi eventi del Club compariranno qui.",
                            )
                        } else {
                            StandardPanel(Modifier.fillMaxWidth()) {
                                Label(
                                    nextEvent["title"] as? String ?: "",
                                    typography.heading.copy(fontSize = 22.sp),
                                )
                                // Fields are shown in this fixed order, and null or blank values
                                // are left out. The start time is shown as the raw string, without
                                // formatting.
                                listOf("start_at", "location", "description").forEach { key ->
                                    val value = nextEvent[key] as? String
                                    if (!value.isNullOrBlank()) {
                                        Spacer(Modifier.height(8.dp))
                                        Label(value, typography.small.copy(color = LoginColors.gray))
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(18.dp))
                        Label(
                            "Passati",
                            typography.heading.copy(fontSize = 22.sp),
                        )
                        Spacer(Modifier.height(10.dp))
                        CompactEventEmptyState(
                            title = "Storico non disponibile",
                            body = "Il servizio non espone ancora gli eventi passati.",
                        )
                    }

                    Destination.NOTIZIE -> {
                        if (newsItems.isEmpty()) {
                            EmptyState(
                                "Notizie non disponibili",
                                "La Home non riceve ancora notizie dal servizio dati.",
                            )
                        } else {
                            newsItems.forEachIndexed { index, item ->
                                EditorialNewsCard(
                                    item = item,
                                    compact = false,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("news-feed-$index"),
                                ) { uriHandler.openUri(it) }
                                Spacer(Modifier.height(12.dp))
                            }
                        }
                    }

                    Destination.CLUB -> {
                        StandardPanel(Modifier.fillMaxWidth()) {
                            Label(clubName, typography.heading.copy(fontSize = 24.sp))
                            Spacer(Modifier.height(8.dp))
                            Label(
                                stableClub.locality,
                                typography.body.copy(color = LoginColors.gray),
                            )
                            Spacer(Modifier.height(20.dp))
                            Label(
                                "LA TUA APPARTENENZA",
                                typography.small.copy(fontWeight = FontWeight.SemiBold),
                            )
                            Spacer(Modifier.height(8.dp))
                            Label(
                                if (home.role == "PRESIDENT") "Presidente del Club" else "Socio del Club",
                                typography.body.copy(fontWeight = FontWeight.SemiBold),
                            )
                            Spacer(Modifier.height(8.dp))
                            Label("Stato verificato dal servizio LorveZo", typography.small.copy(color = LoginColors.gray))
                        }
                        Spacer(Modifier.height(18.dp))
                        // The status line prefers the snapshot's last HTTP status, then the
                        // snapshot error, then a neutral text. It is blue only when a snapshot is
                        // present.
                        if (clubSnapshotStale) {
                            Spacer(Modifier.height(12.dp))
                            Label(
                                clubSnapshot?.let { "Fotografia Club verificata · HTTP ${it.lastHttpStatus}" }
                                    ?: clubSnapshotError ?: "Fotografia Club in aggiornamento",
                                typography.small.copy(color = if (clubSnapshot != null) LoginColors.electric else LoginColors.gray),
                                Modifier.testTag("club-snapshot-read-status"),
                            )
                            Spacer(Modifier.height(8.dp))
                            PressableText(
                                "Aggiorna fotografia Club",
                                Modifier
                                    .fillMaxWidth()
                                    .testTag("club-snapshot-refresh"),
                            ) { onClubSnapshotRefresh() }
                            Spacer(Modifier.height(8.dp))
                        }
                        PressableText(
                            "Aggiorna dati Club",
                            Modifier
                                .fillMaxWidth()
                                .testTag("home-refresh"),
                        ) {
                            // Taps while busy are ignored rather than the button being disabled,
                            // so repeated taps cannot start overlapping refreshes.
                            if (!state.busy) {
                                onRefresh()
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        PressableText(
                            "Cambia Club",
                            Modifier
                                .fillMaxWidth()
                                .testTag("home-change-club"),
                        ) {
                            // The club cannot be changed during a pending operation. After a
                            // change, the clubId-keyed state above resets.
                            if (!state.busy) {
                                onChangeClub()
                            }
                        }
                    }

                    Destination.CALENDARIO -> {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // These strings are the tab state values. They also match the when
                            // branches below and, lowercased, form the test tags. Renaming one
                            // here without the others leaves that tab blank. The initial "Partite"
                            // must stay one of them.
                            listOf("Partite", "Classifica", "Risultati").forEach { item ->
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 48.dp)
                                        .clickable(role = Role.Tab) { footballTab = item }
                                        .testTag("home-calendar-${item.lowercase()}"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Label(
                                        item,
                                        typography.small.copy(
                                            color = if (footballTab == item) LoginColors.white else LoginColors.gray,
                                            fontWeight = if (footballTab == item) FontWeight.SemiBold else FontWeight.Normal,
                                        ),
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        if (snapshot == null) {
                            EmptyState(
                                "Fotografia calcistica non disponibile",
                                footballError
                                    ?: "Nessuna fotografia calcistica autorizzata è stata scaricata.",
                            )
                        } else {
                            Label(
                                "Dati ufficiali · ${snapshot.generatedAt.replace('T', ' ').take(16)} UTC",
                                typography.small.copy(color = LoginColors.gray),
                                Modifier.testTag("football-generated-at"),
                            )
                            Spacer(Modifier.height(12.dp))
                            when (footballTab) {
                                "Partite" -> {
                                    // Only FINISHED and CANCELLED are excluded. Any other status,
                                    // including unknown ones, counts as upcoming.
                                    val upcoming = snapshot.calendar.filterNot {
                                        it.status == "FINISHED" || it.status == "CANCELLED"
                                    }
                                    // The loop below draws nothing for an empty list, so only the
                                    // empty state appears.
                                    if (upcoming.isEmpty()) {
                                        EmptyState(
                                            "Nessuna partita programmata",
                                            "La fotografia corrente non contiene gare future.",
                                        )
                                    }
                                    upcoming.forEachIndexed { index, match ->
                                        FootballMatchPanel(match, Modifier.testTag("football-upcoming-$index"))
                                        Spacer(Modifier.height(9.dp))
                                    }
                                }
                                "Classifica" -> {
                                    Label("SERIE A", typography.heading.copy(fontSize = 20.sp))
                                    Spacer(Modifier.height(10.dp))
                                    // The table has no empty state. With no standings, only the
                                    // heading is shown.
                                    snapshot.standings.forEachIndexed { index, row ->
                                        FootballStandingPanel(row, Modifier.testTag("football-table-$index"))
                                        Spacer(Modifier.height(5.dp))
                                    }
                                }
                                "Risultati" -> {
                                    if (snapshot.results.isEmpty()) {
                                        EmptyState(
                                            "Nessun risultato",
                                            "La fotografia corrente non contiene gare concluse.",
                                        )
                                    }
                                    snapshot.results.forEachIndexed { index, match ->
                                        FootballMatchPanel(match, Modifier.testTag("football-result-$index"))
                                        Spacer(Modifier.height(9.dp))
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        PressableText(
                            "Controlla aggiornamenti calcistici",
                            Modifier
                                .fillMaxWidth()
                                .testTag("football-refresh"),
                        ) { onFootballRefresh() }
                    }

                    Destination.NOTIFICHE -> EmptyState(
                        "Notifiche non disponibili",
                        "Il servizio corrente non fornisce un elenco notifiche consultabile.",
                    )

                    Destination.AVVISO -> {
                        if (venueNotice == null) {
                            EmptyState(
                                "Nessun avviso sede",
                                "Nessun avviso è presente nella Home corrente.",
                            )
                        } else {
                            StandardPanel(Modifier.fillMaxWidth()) {
                                Label(venueNotice["text"] as? String ?: "", typography.body)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
            }
        }
        BottomNavigation(destination) { destination = it }

        // The president overlays come after the bottom navigation, in menu → picker → editor
        // order.
        if (canDraftEvents && showEventMenu) {
            PresidentEventMenu(
                { showEventMenu = false },
                {
                    showEventMenu = false
                    // A null editingDraft puts the editor in create mode. Clearing it here stops a
                    // previously picked draft from being edited by mistake.
                    editingDraft = null
                    showEventEditor = true
                },
                {
                    showEventMenu = false
                    showDraftList = true
                },
            )
        }
        if (canDraftEvents && showDraftList) {
            PresidentDraftPicker(
                eventDrafts,
                draftListLoading,
                draftListError,
                { record ->
                    showDraftList = false
                    // The picked draft is stored before the editor opens, so the save lambda
                    // routes to edit with its id.
                    editingDraft = record
                    showEventEditor = true
                },
                { showDraftList = false },
            )
        }
        if (canDraftEvents && showEventEditor) {
            // The save lambda picks create or edit from editingDraft at the moment of saving.
            // Errors thrown by the writers reach the editor. The defaults throw "no event writer"
            // when no writer is passed in.
            PresidentEventEditor(
                editingDraft,
                false,
                null,
                { command ->
                    if (editingDraft == null) {
                        onCreateEventDraft(command)
                    } else {
                        // The !! is needed because a delegated var cannot be smart-cast. The null
                        // check above has already passed.
                        onEditEventDraft(editingDraft!!.id, command)
                    }
                },
                {
                    showEventEditor = false
                    // Cancelling resets to create mode and leaves any earlier save message in
                    // place.
                    editingDraft = null
                },
                { saved ->
                    showEventEditor = false
                    editingDraft = null
                    // The message says the draft is saved but not published, because saving here
                    // creates or edits a draft only.
                    eventDraftResult = "Bozza \"${saved.title}\" salvata. Non è ancora pubblicata."
                },
            )
        }
    }
}
