/*
 * Wraps viewModel.toggleControls as a no-argument callback, one call per invocation.
 */
package com.synoza.mytheseus.hub

private class ToggleControlsFunction(private val viewModel: HubViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleControls()
    }
}
