/*
 * Composables for the hub: a top-level screen, plus cards for an app's identity, deletion,
 * controls, user edition, hub update, library grid and foundation updates. HubScreen reads its
 * state from the view model's flows and derives one locked flag from it. That flag is passed down
 * so that almost every button disables while work is under way. Install, open and update actions
 * go back to the caller through callbacks, while page changes and server actions call the view
 * model directly. Status compares an installed version code with a release code to choose the pill
 * the library shows.
 */
package com.synoza.mytheseus.hub

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Puts the screen in a Scaffold with a top bar and an optional FAB, and hands the body to
 * HubScreenContent. Installing, opening and hub updates are done by the caller; everything else
 * goes through viewModel.
 */
@Composable
fun HubScreen(
    viewModel: HubViewModel,
    installedCode: (String) -> Long?,
    onInstall: (HubApp) -> Unit,
    onOpen: (HubApp) -> Unit,
    onHubUpdate: () -> Unit,
    notificationsOn: Boolean,
    onEnableNotifications: () -> Unit,
    onUpdateAll: () -> Unit = {},
    forceIdle: Boolean = false,
    // True when the installed copy of an app still launches.
    canOpen: (HubApp) -> Boolean = { true },
    // Extra actions rendered beside the screen's own top bar actions.
    topBarActions: @Composable () -> Unit = {},
) {
    // Recomposes whenever the view model's state flow emits, so locked, the back handler and the
    // FAB below are all derived from this one snapshot.
    val state by viewModel.state.collectAsState()
    // A plain call made on each recomposition rather than a collected flow, so a change in its
    // result only shows after some other state change recomposes.
    val isUserEdition = viewModel.isUserEdition()
    // Collected separately from state because it comes from the update monitor; it reaches the
    // content only as monitorEnabled.
    val updateMonitoring by viewModel.updateMonitor.enabled.collectAsState()
    val hubName = stringResource(R.string.app_name)
    // Every action stays locked while the hub is busy, a batch runs or the
    // caller forces the screen idle.
    val locked = state.busy || forceIdle || state.batchActive

    // Back steps off any page but the library, and does nothing while locked.
    BackHandler(enabled = state.page != HubPage.LIBRARY && state.connected) {
        // The handler stays enabled while locked, so a back press during work is consumed and
        // ignored instead of falling through to the system.
        if (!locked) viewModel.back()
    }

    // Only the library carries a FAB, and not in the user edition.
    Scaffold(
        topBar = {
            HubScreenTopBar(
                topBarActions = topBarActions,
                hubName = hubName,
                showBack = state.page != HubPage.LIBRARY && state.connected,
                viewModel = viewModel,
                locked = locked,
                state = state,
            )
        },
        floatingActionButton = {
            if (state.page == HubPage.LIBRARY && !isUserEdition) {
                // The FAB itself is never disabled, so the locked check inside the click is the
                // only thing stopping a create during work.
                ExtendedFloatingActionButton(
                    onClick = { if (!locked) viewModel.showCreate() },
                    icon = { Icon(Icons.Outlined.Add, null) },
                    text = { Text(stringResource(R.string.action_new_app)) },
                )
            }
        },
    ) { padding ->
        HubScreenContent(
            insets = padding,
            locked = locked,
            installed = installedCode,
            viewModel = viewModel,
            onHubUpdate = onHubUpdate,
            onUpdateAll = onUpdateAll,
            hub = state,
            userEdition = isUserEdition,
            notificationsAllowed = notificationsOn,
            monitorEnabled = updateMonitoring,
            onEnableNotifications = onEnableNotifications,
            openable = canOpen,
            onInstall = onInstall,
            onOpen = onOpen,
        )
    }
}

@Composable
fun IdentityNotice(
    app: HubApp,
    identity: HubIdentity,
    locked: Boolean,
    onRebuild: (Boolean) -> Unit,
) {
    // An open rebuild request replaces both notices below; otherwise a stale
    // release and an old address are reported separately.
    if (identity.requestId != null) {
        // This is the only notice while a request is open, even if the release is stale or a move
        // is due.
        NoticeCard(
            Tone.WORKING,
            "A new version with this name or address is on its way. Open ${app.name} " +
                "and use Coding to try and keep it, or keep it from the admin page.",
        )
    } else {
        // The stale-release and old-address notices are independent, so both can show at once,
        // each with its own rebuild button.
        if (!identity.releaseCurrent) {
            // The address clause is added only when the built base URL differs from the app's
            // current one. If they match, the text ends right after the quoted built name.
            NoticeCard(
                Tone.ATTENTION,
                "The current release still says “${identity.builtName}”" +
                    if (identity.builtBaseUrl != app.baseUrl) " and uses ${identity.builtBaseUrl}." else ".",
            ) {
                // false asks for a rebuild that keeps the current address; the move notice below
                // passes true.
                Button(onClick = { onRebuild(false) }, enabled = !locked) {
                    Text(stringResource(R.string.action_rebuild))
                }
            }
        }
        // A non-null moveTo is the newer address the move rebuild would switch to.
        identity.moveTo?.let { to ->
            NoticeCard(
                Tone.QUIET,
                "This app still uses ${app.baseUrl}, an older address. Moving rebuilds it " +
                    "to use $to; the old address keeps working until phones update.",
            ) {
                OutlinedButton(onClick = { onRebuild(true) }, enabled = !locked) {
                    IdentityNoticeLabel(identity)
                }
            }
        }
    }
}

@Composable
fun DeleteApp(
    app: HubApp,
    installed: Boolean,
    locked: Boolean,
    onDelete: (String, Boolean) -> Unit,
) {
    // Confirming asks for the app's slug to be typed.
    var open by remember { mutableStateOf(false) }
    // Cleared on each open of the dialog, so text typed in an earlier, cancelled attempt never
    // counts toward a match.
    var typed by remember { mutableStateOf("") }
    // Starts from whether the app is installed on this phone.
    var uninstallToo by remember(installed) { mutableStateOf(installed) }
    // With no slug, an empty confirmation field would already match, so the delete button is
    // disabled instead.
    val hasSlug = app.slug.isNotEmpty()
    TextButton(
        onClick = {
            typed = ""
            open = true
        },
        modifier = Modifier.padding(top = 16.dp),
        enabled = !locked && hasSlug,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text(stringResource(R.string.action_delete_app)) }
    if (open) {
        // Confirm is enabled only when the typed text equals the slug exactly, so onDelete always
        // receives the slug itself together with the uninstall choice.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                Button(
                    onClick = {
                        onDelete(typed, uninstallToo)
                        open = false
                    },
                    enabled = typed == app.slug,
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                ) { Text(stringResource(R.string.action_delete_confirm)) }
            },
            dismissButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text("Delete ${app.name}?") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        "Stops its open changes and builds, revokes its keys and removes it from every shared " +
                            "catalog. Installed copies keep working but get no more updates. Its source stays " +
                            "on the server.",
                    )
                    OutlinedTextField(
                        value = typed,
                        onValueChange = { typed = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.delete_type_slug, app.slug)) },
                        singleLine = true,
                    )
                    if (installed) {
                        // Offered only for an installed app, and checked by default.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = uninstallToo, onCheckedChange = { uninstallToo = it })
                            Text("Also uninstall it from this phone, with its data")
                        }
                    }
                }
            },
        )
    }
}

@Composable
fun AppControls(state: HubUiState, locked: Boolean, onExpand: () -> Unit, onAI: (Boolean) -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        // Expansion is read from state.controlsExpanded, not held locally, so onExpand must change
        // that state for the panel to open or close.
        TextButton(onClick = onExpand, Modifier.fillMaxWidth(), enabled = !locked) { Text(appControlsTitle(state)) }
        // Opens and closes over 250 ms, with a fade timed to match the height change.
        AnimatedVisibility(
            visible = state.controlsExpanded,
            enter = expandVertically(tween(250)) + fadeIn(tween(250)),
            exit = shrinkVertically(tween(250)) + fadeOut(tween(250)),
        ) {
            AppControlsDetails(state, onAI, locked)
        }
    }
}

@Composable
internal fun UserEditionSection(
    state: HubUiState,
    locked: Boolean,
    viewModel: HubViewModel,
    installedCode: (String) -> Long?,
    canOpen: (HubApp) -> Boolean,
    onInstall: (HubApp) -> Unit,
    onOpen: (HubApp) -> Unit,
) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("User edition", style = MaterialTheme.typography.titleMedium)
            Text(
                "For people who use your app. It receives kept updates and has no coding controls. " +
                    "It installs separately, with its own app data.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Null means the user edition has not been loaded yet. The load button calls
            // userEdition() with no argument, while the enable or rebuild button further down
            // passes true.
            val userState = state.userEdition
            if (userState == null) {
                OutlinedButton(
                    onClick = { viewModel.userEdition() },
                    enabled = !locked,
                ) { Text(stringResource(R.string.user_edition_load)) }
            } else {
                val app = userState.app
                // The installed version code under the user edition's own application id, or null
                // when it is not on this phone.
                val installed = installedCode(app.applicationId)
                // Open is offered only when the edition is installed and canOpen accepts it.
                val openable = installed != null && canOpen(app)
                val release = app.release
                Text(
                    if (userState.enabled) {
                        "Latest build: ${app.latestState}"
                    } else {
                        "Not prepared yet"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (release != null) {
                    Text(
                        "Released: ${release.versionName}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else if (userState.enabled) {
                    Text(
                        "No downloadable user release yet. Refresh after the build finishes.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The first matching branch wins. For example, with release code 12, an
                    // installed 10 shows Update and an installed 12 shows Open; an installed 12
                    // that cannot be opened shows no button.
                    when {
                        release != null && installed == null -> Button(
                            onClick = { onInstall(app) },
                            enabled = !locked,
                        ) { Text(stringResource(R.string.action_install)) }
                        release != null && installed != null && installed < release.versionCode -> Button(
                            onClick = { onInstall(app) },
                            enabled = !locked,
                        ) { Text(stringResource(R.string.action_update)) }
                        openable && installed != null -> Button(
                            onClick = { onOpen(app) },
                            enabled = !locked,
                        ) { Text(stringResource(R.string.action_open_installed, installed)) }
                    }
                }
                // Shown only when an openable install is at or above the release code, which is
                // the case that left Open as the only button.
                if (release != null && openable && installed >= release.versionCode) {
                    Text(
                        "Your user edition is up to date.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Installed but rejected by canOpen, so no Open button appeared and this problem
                // notice explains why.
                if (installed != null && !openable) {
                    NoticeCard(Tone.PROBLEM, "The installed user edition's signing identity could not be verified.")
                }
                // The enable or rebuild button is hidden only while the latest state is exactly
                // "building".
                if (app.latestState != "building") {
                    OutlinedButton(
                        onClick = { viewModel.userEdition(true) },
                        enabled = !locked,
                    ) {
                        Text(
                            stringResource(
                                if (userState.enabled) R.string.user_edition_rebuild else R.string.user_edition_enable,
                            ),
                        )
                    }
                }
                Text(
                    "Share the user-edition download from this app's server admin page.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
internal fun HubUpdateCard(app: HubApp, locked: Boolean, onHubUpdate: () -> Unit) {
    // With no release to offer, the card renders nothing at all.
    val release = app.release ?: return
    NoticeCard(Tone.NEEDS_YOU, "Hub ${release.versionName} is ready") {
        Button(onClick = onHubUpdate, enabled = !locked) { Text(stringResource(R.string.action_update)) }
    }
}

@Composable
internal fun Fact(label: String, value: String) {
    // The label column is fixed at 112 dp, so values line up across stacked facts while the value
    // column takes the remaining width.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.width(112.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun Library(
    state: HubUiState,
    locked: Boolean,
    installedCode: (String) -> Long?,
    viewModel: HubViewModel,
    onHubUpdate: () -> Unit,
    onUpdateAll: () -> Unit,
    modifier: Modifier,
) {
    val layout = state.layout
    // The outer inset is also passed to each full-width row below, so headers line up with the
    // grid's side padding.
    val outer = if (layout == LibraryLayout.COMPACT) 0.dp else 20.dp
    // Worked example: on a 360 dp wide screen with 20 dp side padding, 320 dp is left.
    // Adaptive(96.dp) with 12 dp spacing fits 3 columns, since (320 + 12) / (96 + 12) rounds down
    // to 3, while CARDS fits only 1.
    val columns = when (layout) {
        LibraryLayout.COMPACT -> GridCells.Fixed(1)
        LibraryLayout.CARDS -> GridCells.Adaptive(300.dp)
        LibraryLayout.GRID -> GridCells.Adaptive(96.dp)
    }
    LazyVerticalGrid(
        columns = columns,
        modifier = modifier.fillMaxSize(),
        // Compact rows run edge to edge; the other layouts get side padding.
        contentPadding = PaddingValues(start = outer, top = 0.dp, end = outer, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(when (layout) {
            LibraryLayout.COMPACT -> 0.dp
            LibraryLayout.CARDS -> 12.dp
            LibraryLayout.GRID -> 8.dp
        }),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Spanning maxLineSpan makes the header take a whole row whatever the column count.
        item(span = { GridItemSpan(maxLineSpan) }) {
            // Passes the inset as a raw Float rather than Dp.
            LibraryHeaderRow(outer.value, state, layout, viewModel)
        }
        item(span = { GridItemSpan(maxLineSpan) }) {
            LibraryActions(outer, state, onUpdateAll, locked, viewModel)
        }
        // These rows are added only when a hub update or an error is present, so they take no
        // space otherwise.
        state.hubUpdate?.let {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LibraryHubUpdate(outer, it, locked, onHubUpdate)
            }
        }
        state.error?.let {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LibraryError(outer, it)
            }
        }
        // The empty message waits until work ends, so an empty list during loading is not reported
        // as an empty library.
        if (state.apps.isEmpty() && !state.busy) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                LibraryEmpty(viewModel)
            }
        }
        // Keys keep each item's state tied to its app across reorders. Ids must be unique, since
        // lazy grids reject duplicate keys.
        items(state.apps, key = { it.id }) { app ->
            LibraryAppItem(app, installedCode, viewModel, layout, locked, state)
        }
    }
}

/**
 * For example, with release code 5, an installed 4 gives UPDATE and an installed 5 or 6 gives
 * INSTALLED. With no release, any installed code is INSTALLED, and a null code is NOT_INSTALLED
 * whether or not a release exists.
 */
internal fun status(app: HubSummary, installed: Long?): Status = when {
    installed == null -> Status.NOT_INSTALLED
    app.release != null && installed < app.release.code -> Status.UPDATE
    else -> Status.INSTALLED
}

@Composable
internal fun StatusPill(status: Status) {
    when (status) {
        // An app that is not installed gets no pill.
        Status.NOT_INSTALLED -> Unit

        Status.INSTALLED -> ToneChip("Installed", Tone.DONE)
        Status.UPDATE -> ToneChip("Update", Tone.NEEDS_YOU)
    }
}

@Composable
internal fun FoundationCard(
    base: HubBaseUpdates,
    locked: Boolean,
    onAction: (revision: String, action: String) -> Unit,
) {
    // Reset only when the foundation itself changes.
    var detailsOpen by remember(base.currentRevision) { mutableStateOf(false) }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // An open trial takes priority in the title over any offer that needs notice.
            Text(
                when {
                    base.trialRequestId != null -> "Foundation trial active"
                    base.available.any { it.needsNotice } -> "Foundation update available"
                    else -> "App foundation"
                },
                style = MaterialTheme.typography.titleMedium,
            )
            // An unverified foundation shows a warning instead of the current title, even when a
            // title is present.
            when {
                !base.known -> NoticeCard(Tone.ATTENTION, "The server needs to verify this app's foundation.")
                base.currentTitle != null -> Text(
                    "Current: ${base.currentTitle}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            if (base.trialRequestId != null) {
                Text(
                    "Open the app's Coding page to try this foundation, keep it or put it back.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Both run and build progress share one message, as do open trials and open requests;
            // any other reason string falls through to the general text.
            base.waitReason?.let { reason ->
                Text(
                    when (reason) {
                        "no_release" -> "Wait for this app's first release."
                        "base_unknown" -> "The app's foundation has not been verified yet."
                        "build_in_progress", "run_in_progress" -> "Wait for the app's current work to finish."
                        "trial_open", "open_requests" -> "Finish the current change before starting a foundation trial."
                        else -> "A foundation trial is unavailable right now."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            base.available.forEach { offer ->
                Text(offer.title, style = MaterialTheme.typography.titleMedium)
                // The chips are checked in order: skipped first, then a deferred reminder that no
                // longer needs notice, then compatibility. Any status other than "compatible"
                // reads as needing review.
                when {
                    offer.skipped -> ToneChip("Skipped for now", Tone.QUIET)
                    offer.remindAfter != null && !offer.needsNotice -> ToneChip("Reminder deferred", Tone.QUIET)
                    offer.status == "compatible" -> ToneChip("Ready to try", Tone.NEEDS_YOU)
                    else -> ToneChip("Needs review", Tone.ATTENTION)
                }
                Text(offer.notes, style = MaterialTheme.typography.bodyMedium)
                if (!offer.rollbackSafe) {
                    Text(
                        "This update needs owner-led maintenance before it can be tried.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                offer.issues.forEach { NoticeCard(Tone.PROBLEM, it.message) }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Try also needs a compatible offer and no wait reason; keep, rollback, skip
                    // and remind need only the screen to be unlocked.
                    val enabled = !locked && offer.status == "compatible" && base.waitReason == null
                    // With no trial open, every offer shows Try. While a trial is open, only the
                    // offer whose revision matches featureRevision shows Keep and Rollback, and
                    // the others keep just Skip and Remind.
                    if (base.trialRequestId == null) {
                        Button(onClick = { onAction(offer.revision, "trial") }, enabled = enabled) {
                            Text(stringResource(R.string.foundation_try))
                        }
                    } else if (offer.revision == base.featureRevision) {
                        Button(onClick = { onAction(offer.revision, "keep") }, enabled = !locked) {
                            Text(stringResource(R.string.foundation_keep))
                        }
                        OutlinedButton(onClick = { onAction(offer.revision, "rollback") }, enabled = !locked) {
                            Text(stringResource(R.string.foundation_rollback))
                        }
                    }
                    OutlinedButton(onClick = { onAction(offer.revision, "skip") }, enabled = !locked) {
                        Text(stringResource(R.string.foundation_skip))
                    }
                    OutlinedButton(onClick = { onAction(offer.revision, "remind") }, enabled = !locked) {
                        Text(stringResource(R.string.foundation_remind))
                    }
                }
            }
            // The details toggle ignores locked, because it only changes local visibility.
            TextButton(onClick = { detailsOpen = !detailsOpen }) {
                Text(
                    stringResource(
                        if (detailsOpen) R.string.foundation_hide_details else R.string.foundation_details,
                    ),
                )
            }
            AnimatedVisibility(
                visible = detailsOpen,
                enter = expandVertically(tween(250)) + fadeIn(tween(250)),
                exit = shrinkVertically(tween(250)) + fadeOut(tween(250)),
            ) {
                // Uses the same 250 ms expand and fade as the app controls panel.
                FoundationDetails(base)
            }
        }
    }
}
