/*
 * Value-equal record of hub summaries, trial setting and nullable per-key version codes.
 */
package com.synoza.mytheseus.hub

data class HubUpdateCheckKey(
    val apps: List<HubSummary>,
    val includeTrials: Boolean,
    val versions: Map<String, Long?>,
)
