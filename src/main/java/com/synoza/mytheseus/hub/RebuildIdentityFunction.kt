package com.synoza.mytheseus.hub

/**
 * Forwards the move flag to viewModel.rebuildIdentity exactly as it receives it.
 */
private class RebuildIdentityFunction(private val viewModel: HubViewModel) : (Boolean) -> Unit {
    override fun invoke(move: Boolean) {
        viewModel.rebuildIdentity(move)
    }
}
