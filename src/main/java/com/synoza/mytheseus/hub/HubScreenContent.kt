/*
 * Renders the Hub's main screen by switching on the page held in HubUiState: connection setup and
 * settings, editing an app's name and description, app creation, and a per-app detail page. The
 * library page is handed to Library instead. Every displayed value comes from the hub state or the
 * parameters. Input flows back through HubViewModel methods or the install, open and update
 * lambdas, and this function keeps no state of its own beyond its scroll position. The locked flag
 * disables most controls, and userEdition hides operator-only sections and rewords the connection
 * page for someone using a shared catalog.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Top-level Hub page body. The installed lambda maps an application ID to its installed version
 * code, and the code treats null as not installed. The openable lambda decides whether an
 * installed app may be opened. FlowRow needs the experimental layout opt-in. The caller supplies
 * the notification and monitor flags separately from HubUiState, so the screen only reflects them
 * and never reads them from the view model.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HubScreenContent(
    insets: PaddingValues,
    hub: HubUiState,
    userEdition: Boolean,
    locked: Boolean,
    notificationsAllowed: Boolean,
    monitorEnabled: Boolean,
    installed: (String) -> Long?,
    openable: (HubApp) -> Boolean,
    onOpen: (HubApp) -> Unit,
    onInstall: (HubApp) -> Unit,
    viewModel: HubViewModel,
    onHubUpdate: () -> Unit,
    onUpdateAll: () -> Unit,
    onEnableNotifications: () -> Unit,
) {
    // The library page gets its own layout, without this scrolling column, and returns early. That
    // early return is why the LIBRARY branch of the when below does nothing.
    if (hub.page == HubPage.LIBRARY) {
        Library(hub, locked, installed, viewModel, onHubUpdate, onUpdateAll, Modifier.padding(insets))
        return
    }
    // Insets are applied before verticalScroll so the system bars stay outside the scrolled area.
    // The inner horizontal and vertical padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(insets)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A general error is shown above whichever page is active, before the page-specific
        // content.
        hub.error?.let { NoticeCard(Tone.PROBLEM, it) }
        when (hub.page) {
            HubPage.CONNECTION -> {
                // While disconnected, the page collects a server address and a token. Once
                // connected, it shows the server, Hub update settings and privacy settings
                // instead.
                if (!hub.connected) {
                    Image(
                        painter = painterResource(CatalogIdentity.icon),
                        contentDescription = null,
                        modifier = Modifier.size(72.dp).clip(AppIconShape),
                    )
                    Text(
                        if (userEdition) "Install and open apps shared with you."
                        else "Your apps, together. Create, install and open them.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Each keystroke goes straight to the view model. The field shows
                    // hub.serverUrl as it comes back, so the state stays the single source of the
                    // text.
                    OutlinedTextField(
                        value = hub.serverUrl,
                        onValueChange = viewModel::setServerUrl,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                        label = { Text("Server address") },
                        placeholder = {
                            Text(if (userEdition) "https://apps.example" else "https://server.example")
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        singleLine = true,
                    )
                    // The token is masked with the password transformation and a password
                    // keyboard.
                    OutlinedTextField(
                        value = hub.token,
                        onValueChange = viewModel::setToken,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                        label = { Text(if (userEdition) "Catalog token" else "Hub token") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                    Text(
                        if (userEdition) "Use the server and catalog token shared by the app owner."
                        else "Get an operator token on the admin site: Hub → Connect the operator Hub → Create a Hub token. It grants access to every app on this server, so only connect to a server you trust.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Connect reads the server address and token already stored in the view
                    // model's state, not the field contents directly.
                    Button(
                        onClick = viewModel::connect,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                    ) { Text("Connect") }
                    Text(
                        "Your token stays on this device until you disconnect.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                } else {
                    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Connected", style = MaterialTheme.typography.titleMedium)
                            Text(
                                hub.serverUrl,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            TextButton(onClick = viewModel::disconnect, enabled = !locked) { Text("Disconnect") }
                        }
                    }
                    SectionTitle("Hub updates")
                    // The update card appears only when hub.hubUpdate holds a pending update.
                    hub.hubUpdate?.let { HubUpdateCard(it, locked, onHubUpdate) }
                    // The up-to-date message needs a completed check, shown by hubChecked, as well
                    // as no pending update. This keeps the message from appearing before any check
                    // has run.
                    if (hub.hubChecked && hub.hubUpdate == null) {
                        Text("You're up to date.", style = MaterialTheme.typography.bodyMedium)
                    }
                    TextButton(onClick = viewModel::checkHubUpdates, enabled = !locked) { Text("Check for updates") }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Background Hub update checks", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "About every 6 hours, when Android allows. You choose when to install.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The switch writes to the view model's updateMonitor, but its checked
                        // state comes from the monitorEnabled parameter. The switch only moves
                        // once the caller passes the new value back in.
                        Switch(checked = monitorEnabled, onCheckedChange = viewModel.updateMonitor::setEnabled, enabled = !locked)
                    }
                    SectionTitle("Privacy")
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Allow screenshots and recordings", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Recordings may include credentials if revealed. Off by default.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Screen capture permission is stored in hub state. Its effect on the
                        // window is applied outside this composable.
                        Switch(checked = hub.allowScreenCapture, onCheckedChange = viewModel::setAllowScreenCapture, enabled = !locked)
                    }
                    // The notification prompt only matters when background checks are on but
                    // notifications are not allowed. Its button is not gated by locked.
                    if (monitorEnabled && !notificationsAllowed) {
                        NoticeCard(Tone.NEEDS_YOU, "Get a notification when a Hub update is ready.") {
                            TextButton(onClick = onEnableNotifications) { Text("Allow notifications") }
                        }
                    }
                    Text(
                        "Version c3-c538da0 (3)",
                        modifier = Modifier.padding(vertical = 12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            HubPage.EDIT -> {
                // Editing is operator-only, so in the user edition this page renders nothing
                // except the shared error notice.
                if (!userEdition) {
                    // Validation runs on trimmed text, while the fields keep showing the untrimmed
                    // state. For example, "  Notes " counts as 5.
                    val name = hub.editName.trim()
                    val description = hub.editDescription.trim()
                    // Lengths are counted in code points, not chars. An emoji stored as a
                    // surrogate pair counts as 1 toward the limit of 50, not 2.
                    val nameLength = name.codePointCount(0, name.length)
                    val descriptionLength = description.codePointCount(0, description.length)
                    // Names take 1 to 50 code points without control characters; descriptions allow line breaks.
                    val nameValid = nameLength in 1..50 && name.none { it.isISOControl() }
                    // Descriptions reject every ISO control character except '\n'. That means tabs
                    // and '\r' still mark the field as invalid.
                    val descriptionValid =
                        descriptionLength <= 500 && description.none { it.isISOControl() && it != '\n' }
                    OutlinedTextField(
                        value = hub.editName,
                        onValueChange = viewModel::setEditName,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                        label = { Text("App name") },
                        supportingText = { Text("$nameLength/50") },
                        isError = !nameValid,
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = hub.editDescription,
                        onValueChange = viewModel::setEditDescription,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                        label = { Text("Description") },
                        supportingText = { Text("$descriptionLength/500") },
                        isError = !descriptionValid,
                        singleLine = false,
                        maxLines = 6,
                        minLines = 3,
                    )
                    // Compares the trimmed name with the stored name. If nothing is selected, any
                    // name counts as renamed because the stored name is null.
                    val renamed = name != hub.selected?.name
                    Text(
                        if (renamed) "Changing the name rebuilds the app. Your phone gets a new version to try; keeping it updates the name on your home screen and rebuilds the user edition."
                        else "Updates the name and description shown in Mytheseus. A new name rebuilds the app.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "Android app ID stays ${hub.selected?.applicationId.orEmpty()}. Existing installs and data keep their identity.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Save is enabled only while both fields pass validation and the screen is not
                    // locked. Its label follows renamed, because a new name triggers a rebuild.
                    Button(
                        onClick = viewModel::editMetadata,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked && nameValid && descriptionValid,
                    ) { Text(if (renamed) "Save and rebuild" else "Save") }
                    TextButton(onClick = viewModel::cancelEdit, enabled = !locked) { Text("Cancel") }
                }
            }
            HubPage.CREATE -> {
                // Creation is operator-only. The user edition shows nothing beyond the shared
                // error notice on this page.
                if (!userEdition) {
                    Text("Give your app a name. Mytheseus Server will prepare its first build.")
                    Text(
                        "It will use the same server address as apps created from the admin pages.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedTextField(
                        value = hub.name,
                        onValueChange = viewModel::setName,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                        label = { Text("App name") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = hub.slug,
                        onValueChange = viewModel::slug,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !locked,
                        label = { Text("Short name") },
                        supportingText = { Text("Lowercase letters, numbers and dashes.") },
                        singleLine = true,
                    )
                    Text("Once installed, request changes inside the app itself.")
                    Button(onClick = viewModel::create, enabled = !locked) { Text("Create app") }
                }
            }
            HubPage.DETAIL -> {
                // With nothing selected, the detail page stays empty apart from any error notice.
                val selected = hub.selected
                if (selected != null) {
                    // A null version code means the package is not installed. Any number is the
                    // installed versionCode, which is compared with release and pre-release
                    // version codes below.
                    val installedVersion = installed(selected.applicationId)
                    val release = selected.release
                    // Open requires both an install and the openable check. An install that fails
                    // the check is treated as blocked.
                    val canOpenApp = installedVersion != null && openable(selected)
                    // Installed under this package name but not verified or not openable.
                    val blocked = installedVersion != null && !canOpenApp
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // The second argument says whether an icon entry exists for the id at all.
                        // This lets AppIconImage tell a missing entry apart from an entry holding
                        // null.
                        AppIconImage(
                            hub.icons[selected.id],
                            hub.icons.containsKey(selected.id),
                            selected.name,
                            selected.id,
                            72.dp,
                        )
                        Column(Modifier.weight(1f)) {
                            Text(selected.name, style = MaterialTheme.typography.headlineMedium)
                            Text(
                                selected.applicationId,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    if (selected.description.isNotBlank()) {
                        Text(selected.description, style = MaterialTheme.typography.bodyMedium)
                    }
                    if (!userEdition) {
                        TextButton(onClick = viewModel::startEdit, enabled = !locked) {
                            Text("Edit name and description")
                        }
                    }
                    if (!userEdition) {
                        selected.identity?.let { identity ->
                            IdentityNotice(selected, identity, locked, viewModel::rebuildIdentity)
                        }
                    }
                    if (!userEdition) {
                        hub.trialError?.let { NoticeCard(Tone.QUIET, it) }
                    }
                    if (!userEdition) {
                        // The pre-release offer needs both the operator edition and a trial in
                        // state. Its install goes through the same onInstall callback as releases.
                        hub.trial?.let { trial ->
                            // Offer the pre-release unless an openable install already has it or newer.
                            if (installedVersion == null ||
                                (canOpenApp && installedVersion < requireNotNull(trial.release).versionCode)
                            ) {
                                NoticeCard(
                                    Tone.NEEDS_YOU,
                                    "Install pre-release ${trial.release?.versionName} instead of the release. Then open Coding to Keep or Cancel.",
                                ) {
                                    Button(onClick = { onInstall(trial) }, enabled = !locked) {
                                        Text("Install pre-release")
                                    }
                                }
                            }
                        }
                    }
                    // A blocked install also removes Install and Update, because canInstall below
                    // requires !blocked.
                    if (blocked) {
                        NoticeCard(
                            Tone.PROBLEM,
                            "An app with this package name is on this device, but its signing identity could not be verified or it cannot be opened. Open and Update are unavailable.",
                        )
                    }
                    // Installing needs a release, no blocked install, and either no install or an
                    // older one. For example, installed 4 with release 5 gives Update, installed 5
                    // gives nothing, and not installed gives Install.
                    val canInstall = release != null && !blocked &&
                        (installedVersion == null || installedVersion < release.versionCode)
                    // The button row is built whenever an app is installed, so Open and Uninstall
                    // can appear even when there is nothing to update.
                    if (canInstall || installedVersion != null) {
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (canInstall) {
                                Button(onClick = { onInstall(selected) }, enabled = !locked) {
                                    Text(if (installedVersion == null) "Install" else "Update")
                                }
                            }
                            if (canOpenApp) {
                                // Open is not disabled by locked, unlike the install and uninstall
                                // buttons.
                                OutlinedButton(onClick = { onOpen(selected) }) { Text("Open") }
                            }
                            if (installedVersion != null) {
                                // Uninstall goes through the view model by application ID rather
                                // than the onInstall or onOpen callbacks.
                                TextButton(onClick = { viewModel.uninstall(selected.applicationId) }, enabled = !locked) { Text("Uninstall") }
                            }
                        }
                    }
                    if (canInstall) {
                        Text(
                            "Version ${release?.versionName} is ready.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Reaching this text means an install exists at or above the release version.
                    // For example, installed 12 against release 10 reports a newer version, and
                    // installed 10 against release 10 reports up to date. The null check on
                    // installedVersion cannot be true here.
                    if (release != null && !blocked && !canInstall) {
                        Text(
                            if (installedVersion == null || installedVersion != release.versionCode)
                                "Your installed version is newer than this release."
                            else "You're up to date.",
                        )
                    }
                    // Without a release, the server's reason is shown when one is given, otherwise
                    // a generic message.
                    if (release == null) {
                        Text(
                            selected.releaseUnavailableReason ?: "No installable release yet.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    SectionTitle("Details")
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.surfaceContainerLow,
                    ) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("Release: ${release?.versionName ?: "none"}")
                            Text("Installed: ${installedVersion?.toString() ?: "not installed"}")
                            if (!userEdition) {
                                // The server address is listed only for operators.
                                Text("Server: ${hub.serverUrl}")
                            }
                        }
                    }
                    if (!userEdition) {
                        hub.baseError?.let { NoticeCard(Tone.PROBLEM, it) }
                        // Foundation updates are hidden once they are known, have no pending trial
                        // request and offer nothing. Otherwise, including while they are still
                        // unknown, the card is shown.
                        val baseUpdates = hub.baseUpdates?.takeUnless {
                            it.known && it.trialRequestId == null && it.available.isEmpty()
                        }
                        baseUpdates?.let { FoundationCard(it, locked, viewModel::baseAction) }
                        AppControls(hub, locked, viewModel::toggleControls, viewModel::aiEnabled)
                        UserEditionSection(hub, locked, viewModel, installed, openable, onInstall, onOpen)
                        // The installedVersion != null flag tells DeleteApp whether the app is
                        // still installed on this device.
                        DeleteApp(selected, installedVersion != null, locked, viewModel::deleteApp)
                    }
                }
            }
            // Unreachable in practice, because the library page returned earlier. The branch keeps
            // the when exhaustive over HubPage.
            HubPage.LIBRARY -> Unit
        }
    }
}
