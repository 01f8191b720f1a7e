package com.synoza.mytheseus.hub

/**
 * The available editions and what this app can do about them.
 */
data class HubBaseUpdates(
    val currentRevision: String?,
    val currentTitle: String?,
    val known: Boolean,
    /** The revision this app's features support. */
    val featureRevision: String?,
    val trialRequestId: String?,
    val canTry: Boolean,
    /** Why the trial is not open yet, as given by the hub. */
    val waitReason: String?,
    val available: List<HubBaseOffer>,
)
