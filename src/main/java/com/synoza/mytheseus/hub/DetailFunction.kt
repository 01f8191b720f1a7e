/*
 * Wraps HubApi.detail as a suspend function value from app id to HubApp.
 */
package com.synoza.mytheseus.hub

private class DetailFunction(private val api: HubApi) : suspend (String) -> HubApp {
    override suspend fun invoke(appId: String) = api.detail(appId)
}
