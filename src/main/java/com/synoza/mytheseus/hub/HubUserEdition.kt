package com.synoza.mytheseus.hub

/** An app's user edition: whether it is prepared, and the app as its user edition. */
data class HubUserEdition(val enabled: Boolean, val app: HubApp)
