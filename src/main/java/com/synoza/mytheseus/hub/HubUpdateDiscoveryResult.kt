/*
 * Pairs the eligible update list with a flag for incomplete checks.
 */
package com.synoza.mytheseus.hub

data class HubUpdateDiscoveryResult(
    val updates: List<HubApp>,
    val hadFailures: Boolean,
)
