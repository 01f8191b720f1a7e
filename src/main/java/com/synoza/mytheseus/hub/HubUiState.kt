/*
 * Holds the hub screen's whole state in one immutable value: current page, server and token, the
 * app list with icons keyed by string, selection, trial, batch, download and update-check flags,
 * and optional error and notice texts.
 */
package com.synoza.mytheseus.hub

/**
 * Defaults give a disconnected state on the connection page with no apps, nothing selected and
 * every flag false.
 */
data class HubUiState(
    val page: HubPage = HubPage.CONNECTION,
    val serverUrl: String = "https://hub.example",
    val token: String = "",
    val name: String = "",
    val slug: String = "",
    val editName: String = "",
    val editDescription: String = "",
    val apps: List<HubSummary> = emptyList(),
    val icons: Map<String, AppIcon?> = emptyMap(),
    val layout: LibraryLayout = LibraryLayout.CARDS,
    val selected: HubApp? = null,
    val userEdition: HubUserEdition? = null,
    val ai: HubAI? = null,
    val baseUpdates: HubBaseUpdates? = null,
    val baseError: String? = null,
    val controlsExpanded: Boolean = false,
    val allowScreenCapture: Boolean = false,
    val hubUpdate: HubApp? = null,
    val hubChecked: Boolean = false,
    val busy: Boolean = false,
    val downloading: Boolean = false,
    val includeTrials: Boolean = false,
    val trial: HubApp? = null,
    val trialError: String? = null,
    val batchActive: Boolean = false,
    val batchRemaining: Int = 0,
    val availableUpdates: Int = 0,
    val checkingUpdates: Boolean = false,
    val updateCheckFailed: Boolean = false,
    val connected: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
    val uninstall: String? = null,
) {
    /**
     * Only the page, the app count and three flags are printed, so the token and all other fields
     * stay out of the string.
     */
    override fun toString(): String = "HubUiState(page=$page, apps=${apps.size}, busy=$busy, downloading=$downloading, connected=$connected)"
}
