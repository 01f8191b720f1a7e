package com.synoza.mytheseus.hub

/**
 * Passes action and argument to baseAction unchanged and in the same order.
 */
private class BaseActionFunction(private val viewModel: HubViewModel) : (String, String) -> Unit {
    override fun invoke(action: String, argument: String) {
        viewModel.baseAction(action, argument)
    }
}
