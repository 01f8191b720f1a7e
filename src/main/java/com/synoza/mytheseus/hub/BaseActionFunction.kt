package com.synoza.mytheseus.hub

/**
 * Passes revision and action to baseAction unchanged and in the same order.
 */
private class BaseActionFunction(private val viewModel: HubViewModel) : (String, String) -> Unit {
    override fun invoke(revision: String, action: String) {
        viewModel.baseAction(revision, action)
    }
}
