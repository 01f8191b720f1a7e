/*
 * Adapts client.userEdition into a suspend function value that maps an app to its edition.
 */
package com.synoza.mytheseus.hub

private class DiscoveredUserEdition(private val client: HubApi) : suspend (HubApp) -> HubUserEdition {
    override suspend fun invoke(app: HubApp): HubUserEdition = client.userEdition(app)
}
