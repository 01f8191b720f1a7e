package com.synoza.mytheseus.hub

/**
 * The trailing fields have defaults, so callers may omit them; release and
 * releaseUnavailableReason may be null.
 */
data class HubApp(
    val id: String,
    val name: String,
    val applicationId: String,
    val baseUrl: String,
    val release: HubBuild?,
    val certSha256: String,
    val latestState: String,
    val releaseUnavailableReason: String? = null,
    // Plain-language description; empty when the hub has none.
    val description: String = "",
    // Hub-chosen short name; empty when not set.
    val slug: String = "",
    // The identity attached to this app, if any.
    val identity: HubIdentity? = null,
    val isTrial: Boolean = false,
)
