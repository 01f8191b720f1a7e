/*
 * Adapts client.trial into a suspend function value returning an optional app.
 */
package com.synoza.mytheseus.hub

private class DiscoveredTrial(private val client: HubApi) : suspend (HubApp) -> HubApp? {
    override suspend fun invoke(app: HubApp): HubApp? = client.trial(app)
}
