/*
 * Exposes the view model's stopUpdates as a no-argument callback through delegation.
 */
package com.synoza.mytheseus.hub

internal class StopUpdatesAction(
    viewModel: HubViewModel,
) : () -> Unit by viewModel::stopUpdates
