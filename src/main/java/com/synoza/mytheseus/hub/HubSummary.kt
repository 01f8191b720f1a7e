/*
 * Value record: three required strings, plus defaulted slug and nullable release.
 */
package com.synoza.mytheseus.hub

data class HubSummary(
    val id: String,
    val name: String,
    val applicationId: String,
    val slug: String = "",
    val release: HubVersion? = null
)
