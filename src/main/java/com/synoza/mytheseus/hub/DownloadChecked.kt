/*
 * Downloads a release APK into cacheDir after checking that the release targets the expected
 * address, declares a valid size and SHA-256, and fits twice over in free space. An undispatched
 * coroutine in the given scope waits for cancellation and then cancels the OkHttp call, so
 * blocking reads end when the scope is cancelled; the finally block stops that watcher. Bytes are
 * hashed as they are written, and the file is deleted on any failure.
 */
package com.synoza.mytheseus.hub

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

private suspend fun HubApi.downloadChecked(
    scope: CoroutineScope,
    app: HubApp,
    expectedUrl: String,
    authenticated: Boolean,
): File {
    val release = requireNotNull(app.release) { "This app has no downloadable release yet." }
    require(release.downloadUrl == expectedUrl) { "The server returned an unexpected download address." }
    // APKs are limited to 512 MiB and must carry a SHA-256 hex digest.
    require(release.size in 1..HubApi.MAX_APK_BYTES && HubApi.HEX_256.matches(release.sha256)) { "The APK metadata is invalid." }
    // Old hub-*.apk files are removed first, so their space counts as free in the check below.
    HubApi.clearDownloads(cacheDir)
    // Requires room for twice the declared size: a 100 MiB release needs 200 MiB usable.
    require(cacheDir.usableSpace >= release.size * 2) { "Free some device storage before installing this app." }
    val file = File.createTempFile("hub-", ".apk", cacheDir)
    val call = downloads.newCall(request(expectedUrl, authenticated).build())
    // Cancels `call` when the enclosing coroutine scope is cancelled, since OkHttp's
    // blocking execute()/read() don't observe coroutine cancellation themselves.
    val cancellationCloser = scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try { awaitCancellation() } finally { call.cancel() }
    }
    return try {
        call.execute().use { response ->
            if (!response.isSuccessful) throw HubApi.failure(response.code, response.body?.let { HubApi.serverMessage(it.source()) })
            val body = response.body ?: throw IOException("The APK download was empty.")
            // A length of -1 means the server declared none; the streamed count then decides
            // alone.
            if (body.contentLength() != -1L && body.contentLength() != release.size)
                throw IllegalArgumentException("The APK size changed. Refresh and try again.")
            val hash = MessageDigest.getInstance("SHA-256")
            var total = 0L
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checks the caller's coroutine between 64 KiB chunks.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Stops as soon as the count passes the declared size, so the file never
                        // grows past it.
                        if (total > release.size) throw IllegalArgumentException("The APK is larger than expected.")
                        hash.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (total != release.size || hash.digest().hex() != release.sha256)
                throw IllegalArgumentException("The APK did not pass its integrity check.")
            file
        }
    } catch (e: Exception) {
        // Any failure, cancellation included, removes the partial file before rethrowing.
        file.delete()
        throw e
    } finally {
        cancellationCloser.cancel()
    }
}
