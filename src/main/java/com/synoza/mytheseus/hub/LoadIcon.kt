/*
 * Fetches an app's icon from the catalog or admin path that matches the edition, returning null on
 * 404 or a missing body. Other failures throw via failure() without the server's message, and
 * bodies over MAX_ICON_BYTES are rejected before IconDecoder gets the bytes and the bare
 * type/subtype.
 */
package com.synoza.mytheseus.hub

internal suspend fun HubApi.loadIcon(id: String): AppIcon? {
    val segment = HubApi.identifier(id, "app_")
    val base = if (userEdition) "/v1/catalog/apps/" else "/api/admin/apps/"
    // header() replaces the JSON Accept that request() set.
    val request = request("$base$segment/icon")
        .header("Accept", "image/svg+xml, image/png, image/jpeg")
        .build()
    return client.newCall(request).execute().use {
        if (it.code == 404) null
        else {
            if (!it.isSuccessful) throw HubApi.failure(it.code)
            val body = it.body ?: return null
            val source = body.source()
            // Icons are limited to 2 MiB; buffer one byte more to detect oversize bodies.
            source.request(HubApi.MAX_ICON_BYTES + 1)
            if (source.buffer.size > HubApi.MAX_ICON_BYTES)
                throw IllegalArgumentException("This icon is too large for the Hub.")
            val contentType = body.contentType()
            IconDecoder.decode(
                contentType?.let { "${it.type}/${it.subtype}" },
                source.readByteArray(),
            )
        }
    }
}
