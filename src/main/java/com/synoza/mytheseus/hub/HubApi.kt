/*
 * Talks to the server over OkHttp in two modes chosen by userEdition. The user edition reads the
 * catalog under /v1/catalog, while the operator edition uses the admin API under /api/admin and is
 * the only one allowed to create, edit, delete, try or configure apps. Requests are built by
 * request(), JSON goes through json(), and unsuccessful answers become HubApiException via
 * failure() and serverMessage(). The companion parsers check identifiers, packages, fingerprints,
 * version codes, sizes and download paths before a HubApp or HubBuild exists, and APK downloads
 * then stream through a client without a call deadline and must match the parsed size and SHA-256.
 */
package com.synoza.mytheseus.hub

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSource
import org.json.JSONObject

/**
 * Formats each byte as two lowercase hex digits, the shape HEX_256 expects; a negative byte such
 * as -1 becomes "ff".
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Client for the Mytheseus server's Hub admin and catalog APIs.
 */
class HubApi(
    connection: HubConnection,
    internal val cacheDir: File,
    internal val userEdition: Boolean = true,
    http: OkHttpClient = defaultClient(),
    private val catalogId: String = "cat_olissln47zjm",
    private val hubApplicationId: String = "com.synoza.mytheseus.catalog.colissln47zjm",
) {
    /**
     * Validated against the edition before origin is derived from its serverUrl; every request
     * path resolves against that origin.
     */
    private val connection = connection.validated(userEdition)
    private val origin = HubConnection.origin(this.connection.serverUrl)
    /**
     * Client for JSON, icon and delete calls; it keeps the deadlines of http, which with
     * defaultClient() end each call after 180 seconds.
     */
    internal val client = http
    /** APK downloads have no call deadline, only a read timeout. */
    internal val downloads = http.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The user edition reads the catalog and reduces each fully checked app to a summary, so one
     * invalid entry fails the whole list; the operator edition uses the admin list, which
     * parseList checks more lightly.
     */
    suspend fun list(): List<HubSummary> = withContext(Dispatchers.IO) {
        if (userEdition) {
            val apps = json("GET", "/v1/catalog/apps").getJSONArray("apps")
            (0 until apps.length()).map { index ->
                val parsed = parseCatalogApp(apps.getJSONObject(index))
                // No slug is passed here; the release version comes from the checked build.
                HubSummary(
                    parsed.id, parsed.name, parsed.applicationId,
                    release = parsed.release?.let { HubVersion(it.versionName, it.versionCode) },
                )
            }
        } else parseList(json("GET", "/api/admin/apps"))
    }

    /**
     * The id is validated before it enters the path, then each edition's own parser reads the
     * reply.
     */
    suspend fun detail(id: String): HubApp = withContext(Dispatchers.IO) {
        if (userEdition) parseCatalogApp(json("GET", "/v1/catalog/apps/${identifier(id, "app_")}"))
        else parseApp(json("GET", "/api/admin/apps/${identifier(id, "app_")}"))
    }

    /** Returns the app as an installable trial when the server holds a ready
     *  test build for it, or null otherwise. */
    suspend fun trial(app: HubApp): HubApp? = withContext(Dispatchers.IO) {
        // Trials exist only in the operator edition; the user edition gets IllegalStateException.
        check(!userEdition) { "This Hub only installs shared apps." }
        // The POST reply lists the app's requests; parseTrial picks the single open one with a
        // ready test build.
        parseTrial(
            app,
            json("POST", "/api/admin/apps/${identifier(app.id, "app_")}/requests"),
        )
    }

    suspend fun userEdition(app: HubApp, prepare: Boolean = false): HubUserEdition = withContext(Dispatchers.IO) {
        check(!userEdition) { "This Hub only installs shared apps." }
        // With prepare an empty JSON object is sent; without it json() gets no body.
        parseUserEdition(
            app,
            json("POST", "/api/admin/apps/${identifier(app.id, "app_")}/user-edition", if (prepare) JSONObject() else null),
        )
    }

    /**
     * A null enabled reads the setting with GET; a value writes it with PUT, and both replies are
     * parsed alike.
     */
    suspend fun ai(id: String, enabled: Boolean? = null): HubAI = withContext(Dispatchers.IO) {
        check(!userEdition) { "This Hub only installs shared apps." }
        val body = enabled?.let { JSONObject().put("enabled", it) }
        val json = json(if (body != null) "PUT" else "GET", "/api/admin/apps/${identifier(id, "app_")}/ai", body)
        HubAI(json.getBoolean("enabled"), json.getBoolean("configured"), json.getInt("daily_limit"))
    }

    /**
     * The foundation updates offered for this app, or null when the server
     * answers 404.
     */
    suspend fun baseUpdates(id: String): HubBaseUpdates? = withContext(Dispatchers.IO) {
        check(!userEdition) { "This Hub only installs shared apps." }
        try {
            parseHubBaseUpdates(json("GET", "/api/admin/apps/${identifier(id, "app_")}/base-updates"))
        } catch (error: HubApiException) {
            // Only 404 maps to null; other failures propagate.
            if (error.status == 404) null else throw error
        }
    }

    /**
     * Applies one action ("try", "skip" or "remind") to a foundation revision
     * and returns the server's reply.
     */
    suspend fun baseAction(id: String, revision: String, action: String, requestId: String? = null): JSONObject = withContext(Dispatchers.IO) {
        check(!userEdition) { "This Hub only installs shared apps." }
        // The revision lands in the path unencoded, so only letters, digits, dot, underscore and
        // dash pass: "r1.2" is accepted, "a/b" throws.
        require(revision.matches(Regex("[A-Za-z0-9._-]+"))) { "Invalid foundation revision." }
        require(action in setOf("try", "skip", "remind"))
        // try requires the request id and throws IllegalArgumentException without one; remind sets
        // until to now plus 604,800 seconds, seven days, as an ISO-8601 instant; skip sends an
        // empty object.
        val body = when (action) {
            "try" -> JSONObject().put("request_id", requireNotNull(requestId))
            "remind" -> JSONObject().put("until", Instant.now().plusSeconds(604_800).toString())
            else -> JSONObject()
        }
        json("POST", "/api/admin/apps/${identifier(id, "app_")}/base-updates/$revision/$action", body)
    }

    /** Loads the launcher icon of an app. */
    suspend fun icon(id: String): AppIcon? = withContext(Dispatchers.IO) { loadIcon(id) }

    /** Creates an app with the given name and slug. */
    suspend fun create(name: String, slug: String): HubApp = withContext(Dispatchers.IO) {
        check(!userEdition) { "This Hub only installs shared apps." }
        val safeName = name.trim()
        // The name is trimmed before counting, but tabs and line breaks are checked on the raw
        // name, so "Notes\n" is refused; code points are counted, so an emoji counts once.
        require(safeName.codePointCount(0, safeName.length) in 1..50 && name.none { it == '\n' || it == '\r' || it == '\t' }) {
            "Choose a name of 1–50 characters on one line."
        }
        // One letter, then 1 to 30 more: "ab" passes, "a" and "1app" fail.
        require(slug.matches(Regex("[a-z][a-z0-9-]{1,30}"))) {
            "Use 2–31 lowercase letters, digits or dashes for the app ID, starting with a letter."
        }
        parseApp(json("POST", "/api/admin/apps", JSONObject().put("name", safeName).put("slug", slug)))
    }

    /**
     * Only trimming happens here; unlike create, name and description are not checked before
     * sending.
     */
    suspend fun updateMetadata(id: String, name: String, description: String): HubApp = withContext(Dispatchers.IO) {
        check(!userEdition) { "This Hub only installs shared apps." }
        parseApp(json("PUT", "/api/admin/apps/${identifier(id, "app_")}/metadata",
            JSONObject().put("name", name.trim()).put("description", description.trim())))
    }

    /**
     * The reply is parsed as a full app, so the same validation as detail applies.
     */
    suspend fun rebuildIdentity(id: String, moveToPublic: Boolean): HubApp = withContext(Dispatchers.IO) {
        check(!userEdition) { "This Hub only installs shared apps." }
        parseApp(json("POST", "/api/admin/apps/${identifier(id, "app_")}/identity",
            JSONObject().put("move_to_public", moveToPublic)))
    }

    /**
     * Bypasses json(), so no reply body is needed; only the status is checked.
     */
    suspend fun deleteApp(id: String, confirm: String) = withContext(Dispatchers.IO) {
        check(!userEdition) { "This Hub only installs shared apps." }
        val request = request("/api/admin/apps/${identifier(id, "app_")}")
            .method("DELETE", JSONObject().put("confirm", confirm.trim()).toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw failure(response.code, response.body?.let { serverMessage(it.source()) })
        }
    }

    /**
     * With a catalogId, the authenticated catalog release endpoint is used; otherwise the
     * edition's release endpoint is called without a token. A 404 means no update and yields null.
     */
    suspend fun hubRelease(): HubApp? = withContext(Dispatchers.IO) {
        try {
            if (catalogId.isNotEmpty())
                parseCatalogHubRelease(json("GET", "/v1/catalog/hub/release"), catalogId, hubApplicationId)
            else parseHubRelease(json("GET", "/v1/hub/${edition(userEdition)}/release", authenticated = false), userEdition)
        } catch (error: HubApiException) {
            if (error.status == 404) null else throw error
        }
    }

    /** Downloads the app's release APK; a trial is rechecked with the server
     *  before and after the download. */
    suspend fun download(app: HubApp): File {
        // A trial is re-fetched and must still yield the same release before the download, and
        // again afterwards, where the file is deleted if the check fails.
        if (app.isTrial) {
            check(!userEdition) { "This Hub only installs shared apps." }
            val detailed = detail(app.id)
            require(trial(detailed)?.release == app.release) { "This trial changed. Refresh before installing it." }
        }
        // Rebuilt from the ids, this path equals the download_url that this class's parsers
        // require for that edition; a missing release throws IllegalArgumentException.
        val expected = if (userEdition) catalogApkPath(app.id, requireNotNull(app.release).id)
        else apkPath(app.id, requireNotNull(app.release).id)
        val file = downloadChecked(app, expected, authenticated = true)
        if (app.isTrial) try {
            val detailed = detail(app.id)
            require(trial(detailed)?.release == app.release) { "This trial changed during download. Refresh before installing it." }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        return file
    }

    /** Downloads a Hub update, only when it names this Hub's own package. */
    suspend fun downloadHub(app: HubApp): File {
        // In catalog mode the package must be hubApplicationId, otherwise the edition's Hub
        // package; only catalog downloads send the token.
        val expectedPackage = if (catalogId.isNotEmpty()) hubApplicationId else hubPackage(userEdition)
        require(app.applicationId == expectedPackage) { "The update belongs to another Hub edition." }
        return downloadChecked(app, if (catalogId.isNotEmpty()) CATALOG_HUB_APK else hubApkPath(userEdition), catalogId.isNotEmpty())
    }

    /**
     * Streams into a .tmp file that is renamed to hub-<sha256>.apk only after size and digest
     * match; finally deletes the temporary, which after a successful rename no longer exists.
     */
    private suspend fun downloadChecked(app: HubApp, path: String, authenticated: Boolean): File = withContext(Dispatchers.IO) {
        val build = requireNotNull(app.release)
        val file = File(cacheDir, "hub-${build.sha256}.apk")
        // Clears earlier APKs, as clearDownloads does, before the new one is written.
        cacheDir.listFiles { candidate -> candidate.name.startsWith("hub-") && candidate.name.endsWith(".apk") }
            ?.forEach(File::delete)
        val request = request(path, authenticated).build()
        val temporary = File.createTempFile("hub-", ".tmp", cacheDir)
        try {
            downloads.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw failure(response.code, response.body?.let { serverMessage(it.source()) })
                val body = response.body ?: throw IOException("The server sent an empty APK.")
                val digest = MessageDigest.getInstance("SHA-256")
                val source = body.source()
                val buffer = ByteArray(8192)
                var read = 0L
                temporary.outputStream().use { output ->
                    while (true) {
                        // Stops between reads once the download is cancelled.
                        ensureActive()
                        val count = source.read(buffer)
                        if (count < 0) break
                        read += count
                        // Aborts as soon as the count passes the declared size, before those bytes
                        // are written.
                        check(read <= build.size) { "The APK is larger than the server declared." }
                        digest.update(buffer, 0, count)
                        output.write(buffer, 0, count)
                    }
                }
                // Size and digest are judged only after the stream ends; check() raises
                // IllegalStateException.
                check(read == build.size) { "The APK is smaller than the server declared." }
                check(digest.digest().joinToString("") { "%02x".format(it) } == build.sha256) {
                    "The APK failed its integrity check."
                }
                // renameTo reports failure only by returning false, which is turned into an
                // IOException here.
                if (!temporary.renameTo(file)) throw IOException("Could not save the APK.")
            }
            file
        } finally {
            temporary.delete()
        }
    }

    /**
     * encodedPath replaces the origin's path and takes the path as already encoded, so it must
     * start with "/" and callers validate ids first. The token is sent only when authenticated,
     * and later header() calls replace the JSON Accept.
     */
    internal fun request(path: String, authenticated: Boolean = true): Request.Builder {
        val builder = Request.Builder().url(origin.newBuilder().encodedPath(path).build())
        if (authenticated) builder.header("Authorization", "Bearer ${connection.token}")
        return builder.header("Accept", "application/json")
    }

    /**
     * The method is applied only together with a body; without one the builder keeps its default
     * GET, whatever method says.
     */
    private fun json(method: String, path: String, body: JSONObject? = null, authenticated: Boolean = true): JSONObject {
        val request = request(path, authenticated).apply {
            if (body != null) this.method(method, body.toString().toRequestBody("application/json".toMediaType()))
        }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw failure(response.code, response.body?.let { serverMessage(it.source()) })
            val source = response.body?.source() ?: throw IOException("The server sent an empty response.")
            // Buffers one byte past the limit, or the whole body if shorter; more than 4 MiB
            // buffered means too large, otherwise the buffer holds the entire body.
            source.request(MAX_JSON_BYTES + 1)
            require(source.buffer.size <= MAX_JSON_BYTES) { "This server response is too large for the Hub." }
            return JSONObject(source.readUtf8())
        }
    }

    companion object {
        /** Largest APK size a release may declare. */
        const val MAX_APK_BYTES = 512L * 1024L * 1024L

        /**
         * Fixed path of the catalog Hub APK, and the download_url a catalog Hub release must
         * declare.
         */
        internal const val CATALOG_HUB_APK = "/v1/catalog/hub/apk"
        /** Upper bound on a JSON response body. */
        private const val MAX_JSON_BYTES = 4L * 1024L * 1024L
        internal const val MAX_ICON_BYTES = 2L * 1024L * 1024L
        /**
         * Lowercase SHA-256 hex only; uppercase digests are refused.
         */
        internal val HEX_256 = Regex("[a-f0-9]{64}")
        /**
         * Redirects are not followed, so a 3xx reaches failure(); failed connections are not
         * retried.
         */
        private fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
                .callTimeout(180, TimeUnit.SECONDS).build()

        /** Deletes downloaded Hub APKs from [cacheDir]. */
        fun clearDownloads(cacheDir: File) {
            // listFiles returns null when cacheDir is not a readable directory, and then nothing
            // is deleted.
            cacheDir.listFiles { candidate -> candidate.name.startsWith("hub-") && candidate.name.endsWith(".apk") }
                ?.forEach(File::delete)
        }

        /** Identifiers are interpolated into request paths, so only the
         *  expected shape is accepted. */
        internal fun identifier(value: String, prefix: String): String =
            require(value.matches(Regex("$prefix[a-z0-9]+"))) { "The server returned an invalid identifier." }.let { value }

        /**
         * Both ids are checked, so a malformed id throws instead of changing the path.
         */
        internal fun apkPath(app: String, build: String) =
            "/api/admin/apps/${identifier(app, "app_")}/builds/${identifier(build, "bld_")}/apk"

        internal fun edition(user: Boolean): String = if (user) "user" else "operator"

        /**
         * The operator package is the base name; the user package appends ".user".
         */
        internal fun hubPackage(user: Boolean): String =
            "com.synoza.mytheseus.hub" + if (user) ".user" else ""

        internal fun hubApkPath(user: Boolean): String = "/v1/hub/${edition(user)}/apk"

        internal fun catalogApkPath(app: String, build: String) =
            "/v1/catalog/apps/${identifier(app, "app_")}/builds/${identifier(build, "bld_")}/apk"

        /**
         * Refuses the build unless the version name is non-blank, the code is in 1..2,100,000,000,
         * the size is in 1..MAX_APK_BYTES, the digest is lowercase hex, and download_url is
         * exactly the path the caller expects.
         */
        private fun checkedBuild(json: JSONObject, id: String, expectedDownload: String): HubBuild {
            val build = HubBuild(
                id,
                json.getString("version_name"),
                json.getLong("version_code"),
                json.getLong("size"),
                json.getString("sha256"),
                json.getString("download_url"),
            )
            require(build.versionName.isNotBlank() && build.versionCode in 1..2_100_000_000L
                && build.size in 1..MAX_APK_BYTES && build.sha256.matches(HEX_256)
                && build.downloadUrl == expectedDownload) { "The release metadata is inconsistent." }
            return build
        }

        internal fun parseCatalogApp(json: JSONObject): HubApp {
            val id = identifier(json.getString("id"), "app_")
            val applicationId = json.getString("application_id")
            // Catalog packages must be dotted names ending in ".user" and may not sit under the
            // Hub or catalog namespaces: "com.example.notes.user" passes,
            // "com.synoza.mytheseus.hub.user" does not.
            require(applicationId.matches(Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+"))
                && applicationId.endsWith(".user")
                && !applicationId.startsWith("${hubPackage(false)}.")
                && !applicationId.startsWith("com.synoza.mytheseus.catalog.")) { "The catalog must contain user editions of apps." }
            val certSha256 = json.getString("cert_sha256")
            require(certSha256.matches(HEX_256)) { "The app signing fingerprint is invalid." }
            // The release is optional, and its download_url must be this app's catalog APK path
            // for its build id.
            val release = json.optJSONObject("release")?.let {
                val buildId = identifier(it.getString("id"), "bld_")
                checkedBuild(it, buildId, catalogApkPath(id, buildId))
            }
            // latestState is "ready" only when a release parsed, otherwise "waiting".
            return HubApp(
                id, json.getString("name"), applicationId,
                json.getString("base_url"),
                release,
                certSha256,
                if (release == null) "waiting" else "ready",
                description = json.optString("description"),
            )
        }

        /**
         * Accepts a Hub update only for this catalog and package; the build id is the fixed "hub",
         * and its URL must be CATALOG_HUB_APK.
         */
        internal fun parseCatalogHubRelease(json: JSONObject, catalogId: String, packageName: String): HubApp {
            require(json.getString("edition") == "catalog" && json.getString("catalog_id") == catalogId
                && json.getString("application_id") == packageName) { "The update belongs to another catalog." }
            val certSha256 = json.getString("cert_sha256")
            require(certSha256.matches(HEX_256)) { "The catalog signing fingerprint is invalid." }
            val build = checkedBuild(json, "hub", CATALOG_HUB_APK)
            return HubApp(
                "hub",
                json.getString("name"), packageName, "",
                build,
                certSha256,
                "ready",
            )
        }

        /**
         * The same checks for the Hub without a catalog, against the edition name and package; the
         * display name is chosen here rather than read.
         */
        internal fun parseHubRelease(json: JSONObject, user: Boolean): HubApp {
            require(json.getString("edition") == edition(user) && json.getString("application_id") == hubPackage(user)) {
                "The update belongs to another Hub edition."
            }
            val certSha256 = json.getString("cert_sha256")
            require(certSha256.matches(HEX_256)) { "The Hub signing fingerprint is invalid." }
            val build = checkedBuild(json, "hub", hubApkPath(user))
            return HubApp(
                "hub",
                if (user) "Mytheseus Hub \u2013 User" else "Mytheseus Hub", hubPackage(user), "",
                build,
                certSha256,
                "ready",
            )
        }

        /**
         * Admin list entries get only id and version-code checks; name, package and slug are taken
         * as sent, and a missing one throws JSONException.
         */
        internal fun parseList(json: JSONObject): List<HubSummary> {
            val array = json.getJSONArray("apps")
            val apps = (0 until array.length()).map { array.getJSONObject(it) }
            return apps.map { app ->
                val release = app.optJSONObject("release")?.let {
                    HubVersion(it.getString("version_name"), it.getLong("version_code"))
                }
                release?.let { require(it.code in 1..2_100_000_000L) { "The release metadata is inconsistent." } }
                HubSummary(
                    identifier(app.getString("id"), "app_"), app.getString("name"),
                    app.getString("application_id"), app.getString("slug"), release,
                )
            }
        }

        internal fun parseUserEdition(owner: HubApp, json: JSONObject): HubUserEdition {
            val packageName = json.getString("application_id")
            // Owner "com.example.notes" expects "com.example.notes.user".
            require(packageName == "${owner.applicationId}.user") { "The user edition has an unexpected package name." }
            val release = json.optJSONObject("release")?.let {
                // A release counts only as a ready build of kind user.
                require(it.getString("kind") == "user" && it.getString("state") == "ready") { "The user edition is not a released build." }
                val build = HubBuild(
                    identifier(it.getString("id"), "bld_"),
                    it.getString("version_name"),
                    it.getLong("version_code"),
                    it.getLong("size"),
                    it.getString("sha256"),
                    it.getString("download_url"),
                )
                // Its APK is served under the owner's admin path, so download_url must equal
                // apkPath(owner.id, build id).
                require(build.versionCode in 1..2_100_000_000L && build.size in 1..MAX_APK_BYTES
                    && build.sha256.matches(HEX_256) && build.downloadUrl == apkPath(owner.id, build.id)) {
                    "The user edition metadata is inconsistent."
                }
                build
            }
            val enabled = json.getBoolean("enabled")
            // A disabled edition with a release is rejected; an enabled one without a release is
            // allowed.
            if (!enabled) require(release == null) { "A disabled user edition cannot have a release." }
            // The owner's id and name are kept, isTrial is cleared, and latestState falls back to
            // "waiting" without latest_build.
            return HubUserEdition(enabled, owner.copy(
                applicationId = packageName,
                release = release,
                latestState = json.optJSONObject("latest_build")?.getString("state") ?: "waiting",
                releaseUnavailableReason = null,
                isTrial = false,
            ))
        }

        /**
         * Returns null wherever no installable trial exists: no open request, no test version, no
         * matching build, no URL, a build already marked as release, or a version that is not
         * newer.
         */
        internal fun parseTrial(app: HubApp, json: JSONObject): HubApp? {
            val requests = json.getJSONArray("requests")
            // Open means closed_at is null, the phase is ready_to_test and the slot state is
            // holding.
            val candidates = (0 until requests.length()).map { requests.getJSONObject(it) }.filter {
                it.isNull("closed_at")
                    && it.optString("phase") == "ready_to_test"
                    && it.optJSONObject("slot")?.optString("state") == "holding"
            }
            require(candidates.size <= 1) { "The server returned more than one active trial." }
            val request = candidates.singleOrNull() ?: return null
            val version = request.optJSONObject("test") ?: return null
            val builds = request.getJSONArray("builds")
            // The build must be a ready test build of this request whose version code equals the
            // test's.
            val matches = (0 until builds.length()).map { builds.getJSONObject(it) }.filter {
                it.optString("kind") == "test"
                    && it.optString("state") == "ready"
                    && it.optString("request_id") == request.getString("id")
                    && it.getLong("version_code") == version.getLong("version_code")
            }
            require(matches.size <= 1) { "The trial metadata is inconsistent." }
            val readyBuild = matches.singleOrNull() ?: return null
            if (readyBuild.optString("download_url").isEmpty()
                || readyBuild.optBoolean("is_release")) return null
            val build = HubBuild(
                identifier(readyBuild.getString("id"), "bld_"),
                readyBuild.getString("version_name"),
                readyBuild.getLong("version_code"),
                readyBuild.getLong("size"),
                readyBuild.getString("sha256"),
                readyBuild.getString("download_url"),
            )
            require(build.versionCode in 1..2_100_000_000L && build.size in 1..MAX_APK_BYTES
                && build.sha256.matches(HEX_256) && build.downloadUrl == apkPath(app.id, build.id)
                && build.versionName == version.getString("version_name")) { "The trial metadata is inconsistent." }
            // Only a version newer than the current release counts: release 41 with trial 42 gives
            // a trial copy, trial 41 gives null, and with no release any positive code passes.
            return app.takeIf { build.versionCode > (it.release?.versionCode ?: 0L) }?.copy(
                release = build, releaseUnavailableReason = null, isTrial = true,
            )
        }

        internal fun parseApp(json: JSONObject): HubApp {
            val id = identifier(json.getString("id"), "app_")
            val builds = json.getJSONArray("builds")
            val parsedBuilds = (0 until builds.length()).map { builds.getJSONObject(it) }
            val releases = parsedBuilds.filter { it.getBoolean("is_release") }
            // At most one build may be flagged is_release.
            require(releases.size <= 1) { "The server returned more than one release." }
            var release: HubBuild? = null
            var reason: String? = null
            // A flagged build that is not ready or lacks a URL leaves release null and sets the
            // reason text instead.
            releases.singleOrNull()?.let { build ->
                val available = build.getString("state") == "ready" && build.optString("download_url").isNotEmpty()
                if (available) {
                    // The top-level release object must agree with the flagged build on version
                    // code and name; if it is missing, JSONException is thrown.
                    val releaseJson = json.getJSONObject("release")
                    val checked = HubBuild(
                        identifier(build.getString("id"), "bld_"),
                        build.getString("version_name"),
                        build.getLong("version_code"),
                        build.getLong("size"),
                        build.getString("sha256"),
                        build.getString("download_url"),
                    )
                    require(checked.versionCode in 1..2_100_000_000L && checked.size in 1..MAX_APK_BYTES
                        && checked.sha256.matches(HEX_256) && checked.downloadUrl == apkPath(id, checked.id)
                        && releaseJson.getLong("version_code") == checked.versionCode
                        && releaseJson.getString("version_name") == checked.versionName) { "The release metadata is inconsistent." }
                    release = checked
                } else reason = "This release is unavailable. Ask your server operator to publish a version with an active app key."
            }
            val certSha256 = json.getString("cert_sha256")
            require(certSha256.matches(HEX_256)) { "The server returned an invalid signing certificate fingerprint." }
            // latestState follows the highest version code among non-user builds, or "waiting"
            // when there are none.
            val latest = parsedBuilds.filter { it.optString("kind") != "user" }.maxByOrNull { it.getLong("version_code") }
            val identityJson = json.optJSONObject("identity")
            val identity = identityJson?.let {
                val moveTo = it.optString("move_to")
                HubIdentity(
                    builtName = it.optString("built_name"),
                    builtBaseUrl = it.optString("built_base_url"),
                    releaseCurrent = it.optBoolean("release_current", true),
                    requestId = if (it.isNull("request_id")) null else identifier(it.getString("request_id"), "req_"),
                    moveTo = moveTo.takeIf { url -> url.startsWith("https://") },
                )
            }
            return HubApp(
                id = id,
                name = json.getString("name"),
                applicationId = json.getString("application_id"),
                baseUrl = json.getString("base_url"),
                release = release,
                certSha256 = certSha256,
                latestState = latest?.getString("state") ?: "waiting",
                releaseUnavailableReason = reason,
                description = json.optString("description"),
                slug = json.optString("slug"),
                identity = identity,
            )
        }

        /**
         * Buffers at least 8 KiB where available and parses a clone of the buffer, leaving the
         * source unread; control characters are dropped, the text is cut to 300 chars, and blank
         * text or any parse failure gives null.
         */
        internal fun serverMessage(source: BufferedSource): String? = runCatching {
            source.request(8192)
            JSONObject(source.buffer.clone().readUtf8()).getJSONObject("error").getString("message")
                .filterNot(Char::isISOControl).take(300).ifBlank { null }
        }.getOrNull()

        /**
         * For 400 and 409, the server's message wins; 401 and 403 read it only to spot
         * "Unrecognised Host."; every other code ignores it.
         */
        internal fun failure(code: Int, message: String? = null): HubApiException = HubApiException(
            when (code) {
                400, 409 -> message ?: if (code == 409) "That app identifier is already taken." else "The server refused these details."
                // CatalogIdentity.enabled selects the withdrawn-access text in place of the token
                // text.
                401, 403 -> if (message == "Unrecognised Host.")
                    "The server does not accept this address. Use its admin address, or add this name to MT_ALLOWED_HOSTS."
                else if (CatalogIdentity.enabled)
                    "Access to this shared catalog has been withdrawn or changed. Contact the person who shared it."
                else "The access token was refused. Check your connection settings."
                404 -> "This app or APK is no longer available. Refresh and try again."
                429 -> "Too many sign-in attempts. Wait a little before trying again."
                in 300..399 -> "The server redirected the request. Enter its direct HTTPS address."
                else -> "The server could not complete the request (HTTP $code)."
            },
            code,
        )
    }
}
