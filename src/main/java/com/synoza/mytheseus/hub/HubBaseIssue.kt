package com.synoza.mytheseus.hub

/** A problem the hub reported for an offered edition. */
data class HubBaseIssue(
    val code: String,
    val path: String,
    val message: String,
)
