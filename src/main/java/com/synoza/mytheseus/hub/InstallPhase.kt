package com.synoza.mytheseus.hub

/** Phases of an app installation. */
enum class InstallPhase {
    IDLE,
    PREPARING,
    INSTALLING,
    CONFIRMATION,
    RETRY,
    FAILED,
}
