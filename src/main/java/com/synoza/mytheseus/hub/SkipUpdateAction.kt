/*
 * Exposes the view model's skipUpdate as a no-argument callback through delegation.
 */
package com.synoza.mytheseus.hub

internal class SkipUpdateAction(
    viewModel: HubViewModel,
) : () -> Unit by viewModel::skipUpdate
