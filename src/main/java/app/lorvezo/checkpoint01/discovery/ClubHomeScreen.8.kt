package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import app.lorvezo.checkpoint01.account.AccountViewState
import app.lorvezo.checkpoint01.account.ClubSnapshot
import app.lorvezo.checkpoint01.account.FootballMatch
import app.lorvezo.checkpoint01.account.FootballSnapshot
import app.lorvezo.checkpoint01.account.FootballStanding
import app.lorvezo.checkpoint01.account.PresidentEventDraft

/**
 * These accessors read or replace the whole held value. Replacing it is what lets Compose notice
 * the change, so changing a list or draft in place would go unseen.
 */
private fun readDestination(state: MutableState<Destination>): Destination = state.value

private fun writeDestination(state: MutableState<Destination>, destination: Destination) {
    state.value = destination
}

private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * This is the only state writer visible outside this file. The others are private.
 */
internal fun writeFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

private fun readDraft(state: MutableState<PresidentEventDraft>): PresidentEventDraft = state.value

private fun writeDraft(state: MutableState<PresidentEventDraft>, draft: PresidentEventDraft) {
    state.value = draft
}

private fun readDrafts(state: MutableState<List<PresidentEventDraft>>): List<PresidentEventDraft> = state.value

private fun writeDrafts(state: MutableState<List<PresidentEventDraft>>, list: List<PresidentEventDraft>) {
    state.value = list
}

/**
 * Acts only once per call: when the destination is already HOME it runs the callback and leaves
 * the state alone, otherwise it switches to HOME without running the callback. A second press is
 * needed to trigger the callback.
 */
private fun navigateHome(function: () -> Unit, state: MutableState<Destination>): Unit {
    if (readDestination(state) == Destination.HOME) function() else writeDestination(state, Destination.HOME)
}

/**
 * Stores the text as given, so an empty string replaces any earlier selection.
 */
private fun selectText(text: String, state: MutableState<String>): Unit {
    writeText(state, text)
}

// Point at the given fractions of the icon's extent.
private fun homeSymbolOffset(scale: Float, x: Float, y: Float): Offset =
    Offset(x * scale, y * scale)

/**
 * Passes every argument through unchanged and in the same order. Several parameters share a type
 * (five () -> Unit, two String, two Boolean), so swapping two of them still compiles but wires the
 * wrong handler or label.
 */
@Composable
fun clubHomeScreenRelay1(
    state: AccountViewState,
    action: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    flag: Boolean,
    oneArgAction: (String) -> Unit,
    twoArgAction: (String, String) -> Unit,
    threeArgAction: (String, String, String) -> Unit,
    football: FootballSnapshot,
    label: String,
    fourthAction: () -> Unit,
    club: ClubSnapshot,
    secondLabel: String,
    secondFlag: Boolean,
    fifthAction: () -> Unit
): Unit = clubHomeScreenWrapper47(
    state,
    action,
    secondAction,
    thirdAction,
    flag,
    oneArgAction,
    twoArgAction,
    threeArgAction,
    football,
    label,
    fourthAction,
    club,
    secondLabel,
    secondFlag,
    fifthAction
)

/**
 * Same pass-through as relay 1, routed through wrapper 48. Its result is identical to the other
 * relays because every wrapper ends in ClubHomeScreen.
 */
@Composable
fun clubHomeScreenRelay2(
    state: AccountViewState,
    action: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    flag: Boolean,
    oneArgAction: (String) -> Unit,
    twoArgAction: (String, String) -> Unit,
    threeArgAction: (String, String, String) -> Unit,
    football: FootballSnapshot,
    label: String,
    fourthAction: () -> Unit,
    club: ClubSnapshot,
    secondLabel: String,
    secondFlag: Boolean,
    fifthAction: () -> Unit
): Unit = clubHomeScreenWrapper48(
    state,
    action,
    secondAction,
    thirdAction,
    flag,
    oneArgAction,
    twoArgAction,
    threeArgAction,
    football,
    label,
    fourthAction,
    club,
    secondLabel,
    secondFlag,
    fifthAction
)

/**
 * Same pass-through, routed through wrapper 160.
 */
@Composable
fun clubHomeScreenRelay3(
    state: AccountViewState,
    action: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    flag: Boolean,
    oneArgAction: (String) -> Unit,
    twoArgAction: (String, String) -> Unit,
    threeArgAction: (String, String, String) -> Unit,
    football: FootballSnapshot,
    label: String,
    fourthAction: () -> Unit,
    club: ClubSnapshot,
    secondLabel: String,
    secondFlag: Boolean,
    fifthAction: () -> Unit
): Unit = clubHomeScreenWrapper160(
    state,
    action,
    secondAction,
    thirdAction,
    flag,
    oneArgAction,
    twoArgAction,
    threeArgAction,
    football,
    label,
    fourthAction,
    club,
    secondLabel,
    secondFlag,
    fifthAction
)

@Composable
private fun bottomNavigationWrapper(destination: Destination, onSelect: (Destination) -> Unit): Unit {
    BottomNavigation(destination, onSelect)
}

/**
 * The three screen wrappers have identical bodies. Each must keep the parameter order of
 * ClubHomeScreen, since a positional mismatch between same-typed arguments is not caught by the
 * compiler.
 */
@Composable
private fun clubHomeScreenWrapper160(
    state: AccountViewState,
    action: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    flag: Boolean,
    oneArgAction: (String) -> Unit,
    twoArgAction: (String, String) -> Unit,
    threeArgAction: (String, String, String) -> Unit,
    football: FootballSnapshot,
    label: String,
    fourthAction: () -> Unit,
    club: ClubSnapshot,
    secondLabel: String,
    secondFlag: Boolean,
    fifthAction: () -> Unit
): Unit {
    // Positional call, so the order here must match the ClubHomeScreen signature exactly.
    ClubHomeScreen(
        state,
        action,
        secondAction,
        thirdAction,
        flag,
        oneArgAction,
        twoArgAction,
        threeArgAction,
        football,
        label,
        fourthAction,
        club,
        secondLabel,
        secondFlag,
        fifthAction
    )
}

@Composable
private fun clubHomeScreenWrapper47(
    state: AccountViewState,
    action: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    flag: Boolean,
    oneArgAction: (String) -> Unit,
    twoArgAction: (String, String) -> Unit,
    threeArgAction: (String, String, String) -> Unit,
    football: FootballSnapshot,
    label: String,
    fourthAction: () -> Unit,
    club: ClubSnapshot,
    secondLabel: String,
    secondFlag: Boolean,
    fifthAction: () -> Unit
): Unit {
    ClubHomeScreen(
        state,
        action,
        secondAction,
        thirdAction,
        flag,
        oneArgAction,
        twoArgAction,
        threeArgAction,
        football,
        label,
        fourthAction,
        club,
        secondLabel,
        secondFlag,
        fifthAction
    )
}

@Composable
private fun clubHomeScreenWrapper48(
    state: AccountViewState,
    action: () -> Unit,
    secondAction: () -> Unit,
    thirdAction: () -> Unit,
    flag: Boolean,
    oneArgAction: (String) -> Unit,
    twoArgAction: (String, String) -> Unit,
    threeArgAction: (String, String, String) -> Unit,
    football: FootballSnapshot,
    label: String,
    fourthAction: () -> Unit,
    club: ClubSnapshot,
    secondLabel: String,
    secondFlag: Boolean,
    fifthAction: () -> Unit
): Unit {
    ClubHomeScreen(
        state,
        action,
        secondAction,
        thirdAction,
        flag,
        oneArgAction,
        twoArgAction,
        threeArgAction,
        football,
        label,
        fourthAction,
        club,
        secondLabel,
        secondFlag,
        fifthAction
    )
}

@Composable
private fun compactEventEmptyStateWrapper(title: String, detail: String): Unit {
    CompactEventEmptyState(title, detail)
}

/**
 * The map is star-projected, so its entries can only be read as nullable Any values, not as typed
 * ones.
 */
@Composable
private fun editorialNewsCardWrapper21(map: Map<*, *>, flag: Boolean, modifier: Modifier, onSelect: (String) -> Unit): Unit {
    EditorialNewsCard(map, flag, modifier, onSelect)
}

/**
 * Same forwarding as the previous wrapper, kept as a separate entry point.
 */
@Composable
private fun editorialNewsCardWrapper31(map: Map<*, *>, flag: Boolean, modifier: Modifier, onSelect: (String) -> Unit): Unit {
    EditorialNewsCard(map, flag, modifier, onSelect)
}

@Composable
private fun emptyStateWrapper(title: String, detail: String, modifier: Modifier): Unit {
    EmptyState(title, detail, modifier)
}

@Composable
private fun footballMatchPanelWrapper(match: FootballMatch, modifier: Modifier): Unit {
    FootballMatchPanel(match, modifier)
}

@Composable
private fun footballStandingPanelWrapper(standing: FootballStanding, modifier: Modifier): Unit {
    FootballStandingPanel(standing, modifier)
}

@Composable
private fun homeSymbolIconWrapper(symbol: HomeSymbol, modifier: Modifier, tint: Color): Unit {
    HomeSymbolIcon(symbol, modifier, tint)
}

@Composable
private fun pressableTextWrapper(text: String, modifier: Modifier, onClick: () -> Unit): Unit {
    PressableText(text, modifier, onClick)
}

/**
 * Content runs in ColumnScope, so its children stack vertically inside the panel.
 */
@Composable
private fun standardPanelWrapper(modifier: Modifier, content: @Composable ColumnScope.() -> Unit): Unit {
    StandardPanel(modifier, content)
}

/**
 * The four strings are positional and share a type, so reordering them compiles silently. The
 * content lambda comes before onClick, which keeps it out of trailing-lambda position.
 */
@Composable
private fun ticketDestinationWrapper(
    primary: String,
    secondary: String,
    tertiary: String,
    quaternary: String,
    homeArtwork: HomeArtwork,
    flag: Boolean,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
    onClick: () -> Unit
): Unit = TicketDestination(primary, secondary, tertiary, quaternary, homeArtwork, flag, modifier, content, onClick)

/**
 * The click handler is the last parameter, so callers can pass it as a trailing lambda.
 */
@Composable
private fun venueHomeCardWrapper(map: Map<*, *>, modifier: Modifier, onClick: () -> Unit): Unit {
    VenueHomeCard(map, modifier, onClick)
}
