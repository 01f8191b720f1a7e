package com.synoza.mytheseus.hub

/** A release's version as the app list gives it: its name and version code. */
data class HubVersion(val name: String, val code: Long)
