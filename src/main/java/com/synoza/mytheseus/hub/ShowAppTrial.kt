package com.synoza.mytheseus.hub

/** Fetches the trial state of the app being shown from Hub. */
internal suspend fun showAppTrial(
    client: HubApi,
    app: HubApp,
): HubApp? = client.trial(app)
