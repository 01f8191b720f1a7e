/*
 * Plain value holder for the identity fields a hub reports.
 */
package com.synoza.mytheseus.hub

data class HubIdentity(
    val builtName: String,
    val builtBaseUrl: String,
    val releaseCurrent: Boolean,
    val requestId: String?,
    val moveTo: String?,
)
