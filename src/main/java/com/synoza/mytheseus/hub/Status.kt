package com.synoza.mytheseus.hub

/**
 * Private, so only declarations in Status.kt can use it.
 */
private enum class Status { UPDATE, INSTALLED, NOT_INSTALLED }
