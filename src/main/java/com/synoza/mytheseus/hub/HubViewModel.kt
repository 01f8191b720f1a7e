/*
 * Holds the whole Hub UI state in one MutableStateFlow and changes it only through copy updates,
 * so the screens only read state. Most server calls go through work, which marks the state busy
 * and clears the error before launching in viewModelScope. Actions on the open app go through
 * selected, which does nothing when no app is open. The API client is built lazily from the
 * current URL and token and cached until connect or disconnect clears it. Installs and batch
 * updates each keep a Job, and a second start is ignored while one is active.
 */
package com.synoza.mytheseus.hub

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The Hub's state and every action the screens and the activity take. */
class HubViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Context get() = getApplication()
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * These three are declared before mutableState because restored() reads them while the object
     * is being built. Placed below it, they would still be null at that point.
     */
    private val recording = RecordingPreferences(application)
    private val batch = HubBatchUpdates(application.getSharedPreferences("hub-updates", Context.MODE_PRIVATE))
    internal val mutableState = MutableStateFlow(restored())
    val state: StateFlow<HubUiState> = mutableState.asStateFlow()
    val installer = HubInstaller.get(application)
    val updateMonitor = HubUpdateMonitor(application)
    /**
     * Maps each app id to the release code whose icon was last loaded. loadIcons compares against
     * it to decide what to fetch again.
     */
    internal val iconReleases = mutableMapOf<String, Long?>()
    /**
     * The apps that the last update check found updatable. updateAll builds its queue from this
     * list.
     */
    internal var updateCandidates: List<HubApp> = emptyList()
    internal val updateCheckGate = HubUpdateCheckGate()
    /**
     * Increases by one for each check started, and each CheckAppUpdatesJob carries its own number.
     */
    internal var updateCheckGeneration = 0
    private var client: HubApi? = null
    private var installJob: Job? = null
    private var batchJob: Job? = null
    /**
     * The install currently running inside the batch. skipUpdate cancels only this job and leaves
     * the batch going.
     */
    private var batchItem: Job? = null

    init {
        // A stored token restores a connected state, so the library is reloaded right away.
        if (state.value.connected) refresh()
    }

    private fun restored(): HubUiState {
        val token = prefs.getString(KEY_TOKEN, null)
        val base = HubUiState(
            allowScreenCapture = recording.allowed,
            includeTrials = batch.trials,
            batchRemaining = batch.targets.size,
        )
        // Whether a token is present alone decides if the Hub starts connected on the library page
        // or on the connection form.
        return if (token == null) base
        else base.copy(serverUrl = prefs.getString(KEY_SERVER, "").orEmpty(), token = token, connected = true, page = HubPage.LIBRARY)
    }

    fun isUserEdition(): Boolean = CatalogIdentity.userEdition(context)

    /** The client for the stored connection. */
    fun api(): HubApi = client ?: CatalogIdentity.api(context, HubConnection(state.value.serverUrl, state.value.token))
        .also { client = it }

    /**
     * The block runs in viewModelScope through HubViewModelWork, which also receives the creating
     * flag.
     */
    private fun work(creating: Boolean = false, block: suspend () -> Unit) {
        mutableState.update { it.copy(busy = true, error = null) }
        viewModelScope.launch { HubViewModelWork(block, creating, this@HubViewModel).invoke(this) }
    }

    fun say(message: String) = mutableState.update { it.copy(notice = message) }

    fun setServerUrl(value: String) = mutableState.update { it.copy(serverUrl = value) }
    fun setToken(value: String) = mutableState.update { it.copy(token = value) }

    fun connect() = work {
        // Cleared first so that api() builds a client from the URL and token just typed rather
        // than a cached one.
        client = null
        val api = api()
        // The list is fetched before anything is saved, so a call that throws ends the block with
        // nothing written to prefs.
        val apps = api.list()
        val connection = HubConnection(state.value.serverUrl, state.value.token).validated(isUserEdition())
        prefs.edit().putString(KEY_SERVER, connection.serverUrl).putString(KEY_TOKEN, connection.token).apply()
        mutableState.update {
            it.copy(serverUrl = connection.serverUrl, connected = true, page = HubPage.LIBRARY, apps = apps)
        }
        loadIcons(apps)
    }

    /**
     * Stops the batch and any install, and forgets only the token, keeping the server URL. Caches
     * and per-app state are cleared. Screen capture, the pre-release choice and the stored batch
     * count survive, because the batch queue itself stays stored.
     */
    fun disconnect() {
        stopUpdates()
        installJob?.cancel()
        prefs.edit().remove(KEY_TOKEN).apply()
        client = null
        updateCheckGate.clear()
        updateCandidates = emptyList()
        iconReleases.clear()
        val current = state.value
        mutableState.value = HubUiState(
            serverUrl = current.serverUrl, allowScreenCapture = current.allowScreenCapture,
            includeTrials = current.includeTrials, batchRemaining = current.batchRemaining,
        )
    }

    /** Reloads the app list and the icons whose release changed. */
    fun refresh() = work {
        val apps = api().list()
        // Icons of apps that are no longer listed are dropped before loadIcons fetches what is
        // missing.
        mutableState.update { it.copy(apps = apps, icons = it.icons.filterKeys { id -> apps.any { app -> app.id == id } }) }
        loadIcons(apps)
    }

    private fun loadIcons(apps: List<HubSummary>) {
        // An app is fetched when it has no icon yet or its release code differs from the one
        // recorded. For example, an icon loaded at code 3 is fetched again once the list says 4.
        val wanted = apps.filter { !state.value.icons.containsKey(it.id) || iconReleases[it.id] != it.release?.code }
        val api = api()
        viewModelScope.launch { loadIcons(wanted, api, this@HubViewModel) }
    }

    fun setLayout(layout: LibraryLayout) = mutableState.update { it.copy(layout = layout) }

    fun showConnection() = mutableState.update { it.copy(page = HubPage.CONNECTION, error = null) }

    fun showCreate() = mutableState.update { it.copy(page = HubPage.CREATE, name = "", slug = "", error = null) }

    /**
     * From EDIT, back returns to DETAIL. From anywhere else it goes to LIBRARY while connected and
     * to CONNECTION otherwise.
     */
    fun back() = mutableState.update {
        it.copy(
            page = when (it.page) {
                HubPage.EDIT -> HubPage.DETAIL
                else -> if (it.connected) HubPage.LIBRARY else HubPage.CONNECTION
            },
            error = null,
        )
    }

    /** Opens an app's detail: the app, its pre-release and its foundation updates. */
    fun showApp(id: String) = work {
        val api = api()
        val app = api.detail(id)
        // All per-app fields are reset, so the previous app's trial, AI setting or foundation data
        // never show under the new one.
        mutableState.update {
            it.copy(
                page = HubPage.DETAIL, selected = app, trial = null, trialError = null, userEdition = null, ai = null,
                baseUpdates = null, baseError = null, controlsExpanded = false,
            )
        }
        // User editions stop here and never load a trial or foundation updates.
        if (isUserEdition()) return@work
        val (found, trialError) = optionalHubTrial { showAppTrial(api, app) ?: app }
        // The fallback to the app itself counts as a trial only if isTrial holds for it. Otherwise
        // trial stays null.
        mutableState.update { it.copy(trial = found?.takeIf(HubApp::isTrial), trialError = trialError) }
        loadBaseUpdates(api, app)
    }

    private suspend fun loadBaseUpdates(api: HubApi, app: HubApp) {
        // A failure here does not stop the caller. It is shown as baseError, with a fixed message
        // when the exception has none.
        val base = runCatching { api.baseUpdates(app.id) }
        mutableState.update {
            it.copy(baseUpdates = base.getOrNull(), baseError = base.exceptionOrNull()?.let { error -> error.message ?: "Couldn't load foundation updates." })
        }
    }

    fun setName(value: String) = mutableState.update { it.copy(name = value) }
    fun slug(value: String) = mutableState.update { it.copy(slug = value) }

    fun create() = work(creating = true) {
        val app = api().create(state.value.name, state.value.slug)
        mutableState.update { it.copy(selected = app, page = HubPage.DETAIL, trial = null, trialError = null, userEdition = null, ai = null, baseUpdates = null, baseError = null, controlsExpanded = false) }
        // The list is reloaded after creating so the new app appears in the library, and its icon
        // is fetched.
        val apps = api().list()
        mutableState.update { it.copy(apps = apps) }
        loadIcons(apps)
    }

    fun startEdit() = mutableState.update {
        // The edit fields start from the open app's current name and description, or empty text
        // when it has none.
        it.copy(page = HubPage.EDIT, editName = it.selected?.name.orEmpty(), editDescription = it.selected?.description.orEmpty(), error = null)
    }

    fun setEditName(value: String) = mutableState.update { it.copy(editName = value) }
    fun setEditDescription(value: String) = mutableState.update { it.copy(editDescription = value) }
    fun cancelEdit() = mutableState.update { it.copy(page = HubPage.DETAIL, error = null) }

    fun editMetadata() = selected { app ->
        val updated = api().updateMetadata(app.id, state.value.editName, state.value.editDescription)
        // The list is reloaded so the library shows the new name.
        val apps = api().list()
        mutableState.update { it.copy(selected = updated, page = HubPage.DETAIL, apps = apps) }
    }

    /** Rebuilds the app under its current name, or moves it to the new address. */
    fun rebuildIdentity(move: Boolean) = selected { app ->
        val updated = api().rebuildIdentity(app.id, move)
        mutableState.update { it.copy(selected = updated) }
    }

    /** Deletes the app once its short name is typed, and uninstalls it too when asked. */
    fun deleteApp(confirm: String, uninstallToo: Boolean) = selected { app ->
        api().deleteApp(app.id, confirm)
        // Checked after the server delete. The pending uninstall is set only when asked and the
        // app is installed, and otherwise keeps its earlier value.
        val installed = installer.installedVersion(app.applicationId) != null
        mutableState.update {
            it.copy(
                page = HubPage.LIBRARY, selected = null, apps = it.apps.filter { summary -> summary.id != app.id },
                uninstall = if (uninstallToo && installed) app.applicationId else it.uninstall,
            )
        }
    }

    /** Opens or closes the app controls; opening loads the AI setting. */
    fun toggleControls() {
        // The new value is computed before the update. Only opening fetches the AI setting, and
        // closing keeps the last one.
        val expand = !state.value.controlsExpanded
        mutableState.update { it.copy(controlsExpanded = expand) }
        if (expand) selected { app -> mutableState.update { it.copy(ai = api().ai(app.id)) } }
    }

    fun aiEnabled(enabled: Boolean) = selected { app -> mutableState.update { it.copy(ai = api().ai(app.id, enabled)) } }

    /**
     * A foundation action on an offered revision: try, skip or remind through the server. Keeping
     * or rolling back a trial happens in the app's own Coding page, so those send the user there.
     */
    fun baseAction(revision: String, action: String) = selected { app ->
        val api = api()
        // A trial goes through sendBaseTry under a key made from the app id and the revision. Skip
        // and remind go straight to the server. Any other action only shows a notice. Foundation
        // updates are reloaded afterwards in every case.
        when (action) {
            "trial" -> prefs.sendBaseTry("base_try_${app.id}_$revision", send = HubBaseActionRequest(api, app, revision, "try"))
            "skip", "remind" -> api.baseAction(app.id, revision, action)
            else -> say("Open ${app.name} and use its Coding page to keep this foundation or put it back.")
        }
        loadBaseUpdates(api, app)
    }

    /** Loads the app's user edition, or prepares and rebuilds it. */
    fun userEdition(prepare: Boolean = false) = selected { app ->
        mutableState.update { it.copy(userEdition = api().userEdition(app, prepare)) }
    }

    private fun selected(block: suspend (HubApp) -> Unit) {
        val app = state.value.selected ?: return
        work { block(app) }
    }

    fun setAllowScreenCapture(allowed: Boolean) {
        recording.allowed = allowed
        mutableState.update { it.copy(allowScreenCapture = allowed) }
    }

    fun includeTrials(include: Boolean) {
        // Stored first, then the check is forced, because the set of candidates depends on this
        // flag.
        batch.trials = include
        mutableState.update { it.copy(includeTrials = include) }
        checkAppUpdates(true)
    }

    fun uninstall(packageName: String) = mutableState.update { it.copy(uninstall = packageName) }

    /** Downloads and installs an app, or the Hub itself when it is the Hub's own package. */
    fun install(app: HubApp) {
        // A second tap while a download or install runs is ignored.
        if (installJob?.isActive == true) return
        mutableState.update { it.copy(downloading = true, notice = null) }
        // The last argument marks a self-update, true when the app's applicationId is the Hub's
        // own package.
        installJob = viewModelScope.launch { installHub(this@HubViewModel, app, app.applicationId == context.packageName) }
    }

    fun cancelDownload() {
        installJob?.cancel()
    }

    /**
     * Uses the same test as HubUpdateJobService. hubChecked becomes true even when no update is
     * found.
     */
    fun checkHubUpdates() = work {
        val release = api().hubRelease()
        val own = context.packageName
        val update = release?.takeIf { needsHubUpdate(it, installer.installedVersion(own), installer.hasSigner(own, it.certSha256)) }
        mutableState.update { it.copy(hubUpdate = update, hubChecked = true) }
    }

    /** Checks the installed apps for updates, at most once in 30 s for the same apps unless forced. */
    fun checkAppUpdates(force: Boolean) {
        val snapshot = state.value
        if (!snapshot.connected || snapshot.apps.isEmpty()) return
        // Each app is looked up under two ids, for example x.y and x.y.user, so an installed user
        // edition counts as well.
        val versions = snapshot.apps.flatMap { listOf(it.applicationId, "${it.applicationId}.user") }
            .associateWith { installer.installedVersion(it) }
        // The gate key holds the apps, the pre-release choice and the installed versions, so a
        // change in any of them is a new key. elapsedRealtime keeps counting during sleep and
        // ignores clock changes.
        if (!updateCheckGate.begin(HubUpdateCheckKey(snapshot.apps, snapshot.includeTrials, versions), force, SystemClock.elapsedRealtime())) return
        val generation = ++updateCheckGeneration
        mutableState.update { it.copy(checkingUpdates = true) }
        val job = CheckAppUpdatesJob(snapshot, this, api(), generation)
        viewModelScope.launch { job.run() }
    }

    /** Installs every update in turn; the queue is stored, so a stopped batch continues later. */
    fun updateAll() {
        // Only one batch runs at a time. An empty stored queue is refilled from the candidates,
        // and a non-empty one continues as stored.
        if (batchJob?.isActive == true) return
        if (batch.targets.isEmpty()) batch.targets = updateCandidates.map { it.applicationId }
        mutableState.update { it.copy(batchActive = true, notice = null) }
        batchJob = viewModelScope.launch {
            try {
                // If a queued target is missing from the candidates, for example after a restart
                // left them empty, the candidates are discovered again before installing.
                if (batch.targets.any { target -> updateCandidates.none { it.applicationId == target } }) {
                    val api = api()
                    updateCandidates = discoverHubUpdates(
                        state.value.apps, isUserEdition(), batch.trials, installer::installedVersion, installer::canOpen,
                        api::detail, api::trial, { api.userEdition(it) },
                    ).updates
                }
                batch.runEach({ left -> mutableState.update { it.copy(batchRemaining = left) } }) { target ->
                    val app = updateCandidates.firstOrNull { it.applicationId == target } ?: return@runEach
                    // Launched as a child of the batch coroutine, so Stop cancels it too. Waiting
                    // for pending to end lets one install finish before the next begins.
                    batchItem = launch {
                        installHub(this@HubViewModel, app, false)
                        installer.state.first { !it.pending }
                    }
                    batchItem?.join()
                    // An app counts as skipped when its installed version code differs from the
                    // release's afterwards, whether it was cancelled or failed.
                    if (installer.installedVersion(app.applicationId) != app.release?.versionCode) batch.noteSkipped(app.name)
                }
                batch.skipped.takeIf { it.isNotEmpty() }?.let { say("Not updated: ${it.joinToString()}.") }
                batch.skipped = emptyList()
            } finally {
                // Runs even when the batch is stopped, so the card goes away, the remaining count
                // matches the stored queue and a fresh check runs.
                mutableState.update { it.copy(batchActive = false, batchRemaining = batch.targets.size) }
                checkAppUpdates(true)
            }
        }
    }

    /** Skips the app the batch is updating now and goes on with the next. */
    fun skipUpdate() {
        // Cancelling the item and the installer session lets the batch's join return and move on
        // to the next target.
        batchItem?.cancel()
        installer.cancel()
    }

    /** Stops the batch; the apps left stay queued for Continue updates. */
    fun stopUpdates() {
        batchJob?.cancel()
    }

    companion object {
        /**
         * The same file and keys back both restored() and storedConnection.
         */
        private const val PREFS = "hub"
        private const val KEY_SERVER = "server_url"
        private const val KEY_TOKEN = "token"

        /** The connection kept on the device, for the background check. */
        fun storedConnection(context: Context): HubConnection? {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Returns null when no token is stored, which makes the background job end without
            // doing anything.
            val token = prefs.getString(KEY_TOKEN, null) ?: return null
            return HubConnection(prefs.getString(KEY_SERVER, "").orEmpty(), token)
        }
    }
}
