package com.synoza.mytheseus.hub

/** An app's AI setting: switched on, configured on the server, and its daily request limit. */
data class HubAI(val enabled: Boolean, val configured: Boolean, val dailyLimit: Int)
