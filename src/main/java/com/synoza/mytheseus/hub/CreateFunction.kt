/*
 * Wraps viewModel.create as a no-argument callback, one call per invocation.
 */
package com.synoza.mytheseus.hub

private class CreateFunction(private val viewModel: HubViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.create()
    }
}
