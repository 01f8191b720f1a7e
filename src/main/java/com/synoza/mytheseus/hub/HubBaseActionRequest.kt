package com.synoza.mytheseus.hub

import org.json.JSONObject

/** Sends a base action for the app at the given revision. */
internal class HubBaseActionRequest(
    private val client: HubApi,
    private val app: HubApp,
    private val revision: String,
    private val action: String,
) : suspend (String) -> JSONObject {
    /**
     * Only the request id varies per call; app id, revision and action stay fixed.
     */
    override suspend fun invoke(requestId: String) = client.baseAction(app.id, revision, action, requestId)
}
