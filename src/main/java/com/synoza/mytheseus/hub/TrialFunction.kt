/*
 * Wraps HubApi.trial as a suspend function value returning a nullable HubApp.
 */
package com.synoza.mytheseus.hub

private class TrialFunction(private val api: HubApi) : suspend (HubApp) -> HubApp? {
    override suspend fun invoke(app: HubApp) = api.trial(app)
}
