/*
 * IOException carrying a user-facing message and HTTP status, else 0.
 */
package com.synoza.mytheseus.hub

import java.io.IOException

class HubApiException(message: String, val status: Int = 0) : IOException(message)
