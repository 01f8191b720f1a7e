/*
 * Wraps viewModel.editMetadata as a no-argument callback, one call per invocation.
 */
package com.synoza.mytheseus.hub

private class EditMetadataFunction(private val viewModel: HubViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.editMetadata()
    }
}
