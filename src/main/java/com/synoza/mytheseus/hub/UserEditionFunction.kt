/*
 * Wraps HubApi.userEdition as a suspend function value returning a nullable HubUserEdition.
 */
package com.synoza.mytheseus.hub

private class UserEditionFunction(private val api: HubApi) : suspend (HubApp) -> HubUserEdition? {
    override suspend fun invoke(app: HubApp) = api.userEdition(app)
}
