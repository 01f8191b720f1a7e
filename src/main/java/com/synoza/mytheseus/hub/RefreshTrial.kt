package com.synoza.mytheseus.hub

/** Fetches the current trial state of the app from Hub. */
internal suspend fun refreshTrial(api: HubApi, app: HubApp): HubApp? = api.trial(app)
