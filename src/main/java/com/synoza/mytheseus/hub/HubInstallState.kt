/*
 * Holds the installer's phase and user-facing message, and derives whether work is pending or
 * cancellable.
 */
package com.synoza.mytheseus.hub

data class HubInstallState(
    val phase: InstallPhase = InstallPhase.IDLE,
    val message: String = "",
) {
    val pending: Boolean get() = phase != InstallPhase.IDLE && phase != InstallPhase.FAILED
    val cancellable: Boolean get() = pending && phase != InstallPhase.PREPARING
}
