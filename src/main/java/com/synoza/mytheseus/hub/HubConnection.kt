/*
 * Holds a hub server address and access token and checks them before use. validated runs the
 * address through origin, which accepts only a bare HTTPS origin, then checks the token, and
 * returns a copy holding the normalized address; each failure is an IllegalArgumentException whose
 * message is meant for the user.
 */
package com.synoza.mytheseus.hub

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

data class HubConnection(val serverUrl: String, val token: String) {
    fun validated(userEdition: Boolean = true): HubConnection {
        val origin = origin(serverUrl)
        // Tokens must be nonblank and made only of printable ASCII without spaces, character codes
        // 33 through 126.
        if (token.isBlank() || !token.all { it.code in 33..126 })
            throw IllegalArgumentException("Enter the access token supplied by your server.")
        if (userEdition && !token.startsWith("mth_"))
            throw IllegalArgumentException("Use a catalog access token supplied by the app owner, not an operator token.")
        // OkHttp renders a bare origin with a trailing slash, so the stored address ends at the
        // host or port after trimming.
        return copy(serverUrl = origin.toString().trimEnd('/'))
    }
    /**
     * Keeps the token out of the text form of the connection.
     */
    override fun toString() = "HubConnection(serverUrl=$serverUrl, token=…)"

    companion object {
        fun origin(raw: String): HttpUrl {
            val url = try {
                raw.trim().toHttpUrl()
            } catch (_: IllegalArgumentException) {
                throw IllegalArgumentException("Enter a complete HTTPS server address.")
            }
            // OkHttp reports an address with no path as "/", so a bare host or host with port
            // passes this check.
            if (!url.isHttps ||
                url.username.isNotEmpty() ||
                    url.password.isNotEmpty() ||
                    url.encodedPath != "/" ||
                    url.query != null ||
                    url.fragment != null
            )
                throw IllegalArgumentException("Use an HTTPS address without a path, password, query or fragment.")
            return url
        }
    }
}
