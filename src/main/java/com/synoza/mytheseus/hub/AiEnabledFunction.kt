/*
 * Wraps viewModel.aiEnabled as a Boolean callback, passing the flag unchanged.
 */
package com.synoza.mytheseus.hub

private class AiEnabledFunction(private val viewModel: HubViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.aiEnabled(enabled)
    }
}
