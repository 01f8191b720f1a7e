package com.synoza.mytheseus.hub

/**
 * Forwards the enabled flag to viewModel.rebuildIdentity exactly as it receives it.
 */
private class RebuildIdentityFunction(private val viewModel: HubViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.rebuildIdentity(enabled)
    }
}
