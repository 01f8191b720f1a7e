/*
 * An immutable description of one downloadable build, with its checksum.
 */
package com.synoza.mytheseus.hub

data class HubBuild(
    val id: String,
    val versionName: String,
    val versionCode: Long,
    val size: Long,
    val sha256: String,
    val downloadUrl: String,
)
