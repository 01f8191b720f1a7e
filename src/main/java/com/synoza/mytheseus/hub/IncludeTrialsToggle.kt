/*
 * Exposes the view model's includeTrials as a Boolean callback through delegation.
 */
package com.synoza.mytheseus.hub

internal class IncludeTrialsToggle(
    viewModel: HubViewModel,
) : (Boolean) -> Unit by viewModel::includeTrials
