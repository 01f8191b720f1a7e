// Stand-in for the Hub server, for tests and local runs; it is not the real server.
package com.synoza.mytheseus.hub.stub

import java.io.Closeable
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** How a build is made wrong: its declared digest, its declared size, or its signer. */
enum class Tamper { SHA256, SIZE, SIGNER }

class BaseIssue(val code: String, val path: String, val message: String)

/** A foundation (base) revision offered to an app; skip and remind change it. */
class BaseOffer(
    val revision: String,
    val title: String,
    val notes: String = "",
    val status: String = "compatible",
    val rollbackSafe: Boolean = true,
    val issues: List<BaseIssue> = emptyList(),
) {
    var skipped = false
    var remindAfter: Instant? = null
}

/**
 * Serves the Hub's admin API (`/api/admin`), catalog API (`/v1/catalog`) and Hub releases
 * (`/v1/hub`) over HTTPS on 127.0.0.1, from state held in memory. Tests set data up with the
 * plain methods below; the app changes it through the API.
 */
class HubServerStandIn(
    val operatorToken: String = "op_" + randomId(24),
    private val packagePrefix: String = "com.example.apps",
) : Closeable {

    class Build internal constructor(
        val id: String,
        val kind: String,
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        signer: String,
        val requestId: String? = null,
    ) {
        var state = "ready"
        var tamper: Tamper? = null
            internal set
        /** Name of the [SigningKey] that signs the APK file. */
        var signer = signer
            internal set(value) { field = value; made = null }
        private var made: Pair<ByteArray, String>? = null
        private fun made() = made ?: StandInKeys.apk(packageName, versionCode, versionName, StandInKeys.signingKey(signer))
            .let { it to sha256Hex(it) }.also { made = it }
        /** The APK file served for this build. */
        val apk: ByteArray get() = made().first
        val sha256: String get() = made().second
        val declaredSha256: String get() = sha256.let { if (tamper == Tamper.SHA256) (if (it[0] == '0') "1" else "0") + it.drop(1) else it }
        val declaredSize: Long get() = apk.size + if (tamper == Tamper.SIZE) 1L else 0L
    }

    class Request internal constructor(
        val id: String,
        val kind: String,
        val build: Build,
        val clientKey: String? = null,
        val revision: String? = null,
    ) {
        var phase = "ready_to_test"
        var closedAt: Instant? = null
        val open get() = closedAt == null
    }

    class Base(var revision: String?, var title: String?, var known: Boolean, val offers: MutableList<BaseOffer>)

    class App internal constructor(val id: String, val slug: String, var name: String, val packageName: String, var baseUrl: String) {
        var description = ""
        var icon: ByteArray? = null
        var iconType = "image/svg+xml"
        /** Release and test builds; the user edition's build is [userBuild]. */
        val builds = mutableListOf<Build>()
        var release: Build? = null
        val requests = mutableListOf<Request>()
        var userEnabled = false
        var userBuild: Build? = null
        var aiEnabled = false
        var aiConfigured = true
        var aiDailyLimit = 100
        var base: Base? = null
        /** What the release was built with; differs from [name] / [baseUrl] until a rebuild is kept. */
        var builtName = name
        var builtBaseUrl = baseUrl
        var moveTo: String? = null
        /** Apps and their user editions are signed with the key named after the app's package. */
        val certSha256: String get() = StandInKeys.signingKey(packageName).certSha256
        fun openRequest() = requests.firstOrNull { it.open }
    }

    private class Catalog(val id: String, val name: String) { val apps = linkedSetOf<String>() }
    private class HubRelease(val edition: String, val catalogId: String, val packageName: String, val signer: String, val build: Build)
    private class HttpError(val status: Int, message: String) : Exception(message)

    private val server = MockWebServer()
    private val apps = LinkedHashMap<String, App>()
    private val operatorTokens = mutableSetOf(operatorToken)
    private val revoked = mutableSetOf<String>()
    private val catalogs = LinkedHashMap<String, Catalog>()
    private val catalogTokens = mutableMapOf<String, String>()
    private val hubReleases = mutableMapOf<String, HubRelease>()

    /** "METHOD /path" of every request received, in order. */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /** Slows APK bodies down to this rate when above 0 (for cancel and progress tests). */
    @Volatile var downloadBytesPerSecond = 0L

    val url: String get() = "https://127.0.0.1:${server.port}"
    val localhostUrl: String get() = "https://localhost:${server.port}"

    /** Starts serving HTTPS on 127.0.0.1 ([port] 0 picks a free one); trusts its certificate JVM-wide. */
    fun start(port: Int = 0): HubServerStandIn {
        server.useHttps(StandInKeys.serverCertificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    override fun close() = server.shutdown()

    // ---- Test-side controls -------------------------------------------------------------------

    /** The app with this id, for inspecting what the app changed. */
    @Synchronized fun app(id: String): App = apps[id] ?: throw NoSuchElementException(id)
    @Synchronized fun appBySlug(slug: String): App? = apps.values.firstOrNull { it.slug == slug }
    @Synchronized fun apps(): List<App> = apps.values.toList()

    /** Adds an app; with [versionCode] it has a ready release of that code. No [icon] means 404. */
    @Synchronized fun addApp(
        name: String,
        slug: String,
        packageName: String,
        versionCode: Long? = 1,
        versionName: String? = null,
        icon: ByteArray? = null,
        iconType: String = "image/svg+xml",
        description: String = "",
    ): App {
        require(apps.values.none { it.slug == slug }) { "The slug $slug is taken." }
        val app = App(newId("app_"), slug, name, packageName, "https://$slug.apps.example.org")
        app.description = description
        app.icon = icon
        app.iconType = iconType
        apps[app.id] = app
        if (versionCode != null) addRelease(app.id, versionCode, versionName ?: "1.$versionCode")
        return app
    }

    /** Publishes a new build as the app's release; a [state] other than "ready" makes it unavailable. */
    @Synchronized fun addRelease(appId: String, versionCode: Long, versionName: String = "1.$versionCode", state: String = "ready"): Build {
        val app = app(appId)
        val build = Build(newId("bld_"), "release", app.packageName, versionCode, versionName, app.packageName)
        build.state = state
        app.builds += build
        app.release = build
        app.builtName = app.name
        app.builtBaseUrl = app.baseUrl
        return build
    }

    /** Opens a change request holding a slot with a ready test build (a pre-release trial). */
    @Synchronized fun addTrial(appId: String, versionCode: Long, versionName: String = "1.$versionCode-test"): Build {
        val app = app(appId)
        check(app.openRequest() == null) { "${app.slug} already has an open request." }
        return openRequest(app, "change", versionCode, versionName).build
    }

    /** Ends a request: [keep] makes its test build the release ("done"), otherwise "cancelled". */
    @Synchronized fun closeRequest(requestId: String, keep: Boolean = true) {
        val app = apps.values.first { app -> app.requests.any { it.id == requestId } }
        val request = app.requests.first { it.id == requestId }
        request.closedAt = Instant.now()
        request.phase = if (keep) "done" else "cancelled"
        if (!keep) return
        app.release = request.build
        app.builtName = app.name
        app.builtBaseUrl = app.baseUrl
        val base = app.base ?: return
        request.revision?.let { revision ->
            base.revision = revision
            base.offers.firstOrNull { it.revision == revision }?.let { base.title = it.title; base.offers.remove(it) }
        }
    }

    /** Makes a build wrong: its declared SHA-256 or size, or signs its APK with [OTHER_KEY]. */
    @Synchronized fun tamper(buildId: String, how: Tamper) {
        val build = (apps.values.flatMap { it.builds + listOfNotNull(it.userBuild) } + hubReleases.values.map { it.build })
            .first { it.id == buildId }
        build.tamper = how
        if (how == Tamper.SIGNER) build.signer = OTHER_KEY
    }

    /** Refuses this token (operator or catalog) from now on with 401. */
    @Synchronized fun revoke(token: String) { revoked += token }

    /** Adds another operator token. */
    @Synchronized fun addOperatorToken(token: String) { operatorTokens += token }

    /**
     * Publishes a Hub release for [edition] "operator", "user" or "catalog" (of [catalogId]). The
     * APK is of [apkPackage] (default: the edition's package, which the release always declares)
     * and signed by the key named [signer], whose certificate the release declares.
     */
    @Synchronized fun setHubRelease(
        edition: String,
        versionCode: Long,
        versionName: String = "1.$versionCode",
        catalogId: String = DEFAULT_CATALOG_ID,
        apkPackage: String? = null,
        signer: String = HUB_KEY,
    ): Build {
        val packageName = hubPackage(edition, catalogId)
        val build = Build(newId("bld_"), "hub", apkPackage ?: packageName, versionCode, versionName, signer)
        hubReleases[hubKey(edition, catalogId)] = HubRelease(edition, catalogId, packageName, signer, build)
        return build
    }

    /** Withdraws the Hub release of [edition] (then 404). */
    @Synchronized fun clearHubRelease(edition: String, catalogId: String = DEFAULT_CATALOG_ID) {
        hubReleases.remove(hubKey(edition, catalogId))
    }

    /** Sets the app's foundation: its current revision and the offers (none set: 404). */
    @Synchronized fun setBaseUpdates(
        appId: String,
        currentRevision: String?,
        currentTitle: String?,
        offers: List<BaseOffer>,
        known: Boolean = true,
    ) {
        app(appId).base = Base(currentRevision, currentTitle, known, offers.toMutableList())
    }

    @Synchronized fun setAi(appId: String, enabled: Boolean = false, configured: Boolean = true, dailyLimit: Int = 100) {
        app(appId).apply { aiEnabled = enabled; aiConfigured = configured; aiDailyLimit = dailyLimit }
    }

    /** Marks the release as built with another name / address, and/or offers a new address. */
    @Synchronized fun setIdentity(appId: String, builtName: String? = null, builtBaseUrl: String? = null, moveTo: String? = null) {
        val app = app(appId)
        builtName?.let { app.builtName = it }
        builtBaseUrl?.let { app.builtBaseUrl = it }
        app.moveTo = moveTo
    }

    /** Adds a catalog (or another token for it); returns the `mth_` token bound to it. */
    @Synchronized fun addCatalog(
        catalogId: String = DEFAULT_CATALOG_ID,
        name: String = "Shared apps",
        token: String = "mth_" + randomId(32),
    ): String {
        require(catalogId.matches(Regex("cat_[a-z0-9]+")) && token.startsWith("mth_"))
        catalogs.getOrPut(catalogId) { Catalog(catalogId, name) }
        catalogTokens[token] = catalogId
        return token
    }

    /** Shares the app's user edition (prepared now if needed; the app needs a release) in the catalog. */
    @Synchronized fun share(catalogId: String, appId: String) {
        val catalog = requireNotNull(catalogs[catalogId]) { "No catalog $catalogId." }
        val app = app(appId)
        if (!app.userEnabled || app.userBuild == null) prepareUserEdition(app)
        catalog.apps += app.id
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private fun handle(request: RecordedRequest): MockResponse {
        val method = request.method ?: "GET"
        val path = request.requestUrl?.encodedPath ?: "/"
        calls += "$method $path"
        return try {
            synchronized(this) { route(method, path.trim('/').split('/'), request) }
        } catch (error: HttpError) {
            json(JSONObject().put("error", JSONObject().put("message", error.message)), error.status)
        } catch (error: Exception) {
            json(JSONObject().put("error", JSONObject().put("message", "Stand-in failure: $error")), 500)
        }
    }

    private fun route(method: String, s: List<String>, request: RecordedRequest): MockResponse = when {
        s.size == 4 && s[0] == "v1" && s[1] == "hub" && s[2] in setOf("operator", "user") -> {
            only(method, "GET")
            val release = hubReleases[s[2]] ?: fail(404, "No Hub release is published.")
            when (s[3]) {
                "release" -> json(hubJson(release))
                "apk" -> apk(release.build)
                else -> fail(404, "Not found.")
            }
        }
        s.size >= 3 && s[0] == "v1" && s[1] == "catalog" -> catalogRoute(method, s.drop(2), catalogOf(request))
        s.size >= 3 && s[0] == "api" && s[1] == "admin" && s[2] == "apps" -> {
            if (bearer(request) !in operatorTokens) fail(401, "The access token was not recognised.")
            adminRoute(method, s.drop(3), request)
        }
        else -> fail(404, "Not found.")
    }

    private fun adminRoute(method: String, s: List<String>, request: RecordedRequest): MockResponse {
        if (s.isEmpty()) return when (method) {
            "GET" -> json(JSONObject().put("apps", JSONArray(apps.values.map(::summaryJson))))
            "POST" -> create(body(request))
            else -> fail(405, "Method not allowed.")
        }
        val app = apps[s[0]] ?: fail(404, "This app does not exist.")
        val rest = s.drop(1)
        if (rest.firstOrNull() != "base-updates" && rest.firstOrNull() != "builds" && rest.size > 1) fail(404, "Not found.")
        return when (rest.firstOrNull()) {
            null -> when (method) {
                "GET" -> json(appJson(app))
                "DELETE" -> delete(app, body(request))
                else -> fail(405, "Method not allowed.")
            }
            // The app's client sends this as a GET (a body-less POST is also read as a listing).
            "requests" -> {
                only(method, "GET", "POST")
                json(JSONObject().put("requests", JSONArray(app.requests.map { requestJson(app, it) })))
            }
            "user-edition" -> when (method) {
                "GET" -> json(userJson(app))
                "POST" -> { prepareUserEdition(app); json(userJson(app)) }
                else -> fail(405, "Method not allowed.")
            }
            "ai" -> when (method) {
                "GET" -> json(aiJson(app))
                "PUT" -> {
                    val enabled = body(request).opt("enabled") as? Boolean ?: fail(400, "Send enabled as true or false.")
                    if (enabled && !app.aiConfigured) fail(409, "AI is not configured on this server.")
                    app.aiEnabled = enabled
                    json(aiJson(app))
                }
                else -> fail(405, "Method not allowed.")
            }
            "base-updates" -> baseRoute(method, app, rest.drop(1), request)
            "icon" -> { only(method, "GET"); icon(app) }
            "metadata" -> { only(method, "PUT"); metadata(app, body(request)) }
            "identity" -> { only(method, "POST"); rebuild(app, body(request)) }
            "builds" -> {
                if (rest.size != 3 || rest[2] != "apk") fail(404, "Not found.")
                only(method, "GET")
                apk((app.builds + listOfNotNull(app.userBuild)).firstOrNull { it.id == rest[1] } ?: fail(404, "This build does not exist."))
            }
            else -> fail(404, "Not found.")
        }
    }

    private fun catalogRoute(method: String, s: List<String>, catalog: Catalog): MockResponse {
        only(method, "GET")
        if (s.size == 2 && s[0] == "hub" && s[1] in setOf("release", "apk")) {
            val release = hubReleases[hubKey("catalog", catalog.id)] ?: fail(404, "No Hub release is published.")
            return if (s[1] == "release") json(hubJson(release)) else apk(release.build)
        }
        if (s[0] != "apps") fail(404, "Not found.")
        if (s.size == 1) return json(JSONObject().put("apps", JSONArray(catalog.apps.mapNotNull(apps::get).map(::catalogAppJson))))
        val app = apps[s[1]]?.takeIf { it.id in catalog.apps } ?: fail(404, "This app is not shared in this catalog.")
        return when {
            s.size == 2 -> json(catalogAppJson(app))
            s.size == 3 && s[2] == "icon" -> icon(app)
            s.size == 5 && s[2] == "builds" && s[4] == "apk" ->
                apk(app.userBuild?.takeIf { app.userEnabled && it.id == s[3] } ?: fail(404, "This build does not exist."))
            else -> fail(404, "Not found.")
        }
    }

    private fun baseRoute(method: String, app: App, s: List<String>, request: RecordedRequest): MockResponse {
        val base = app.base ?: fail(404, "This app has no foundation information.")
        if (s.isEmpty()) { only(method, "GET"); return json(baseJson(app, base)) }
        if (s.size != 2) fail(404, "Not found.")
        only(method, "POST")
        val offer = base.offers.firstOrNull { it.revision == s[0] } ?: fail(404, "This foundation update is no longer offered.")
        val body = body(request)
        when (s[1]) {
            "skip" -> offer.skipped = true
            "remind" -> {
                offer.remindAfter = runCatching { Instant.parse(body.getString("until")) }.getOrNull()
                    ?: fail(400, "Send until as an ISO-8601 time.")
                offer.skipped = false
            }
            "try" -> {
                val key = body.optString("request_id").ifBlank { fail(400, "A request_id is required.") }
                // The same request id gets the same trial back, even once it has ended.
                app.requests.firstOrNull { it.clientKey == key }?.let { return json(requestJson(app, it)) }
                waitReason(app, base)?.let { fail(409, "A foundation trial cannot start now ($it).") }
                if (app.openRequest() != null) fail(409, "A foundation trial is already open.")
                if (offer.status != "compatible" || !offer.rollbackSafe) fail(409, "This foundation update cannot be tried.")
                val release = app.release!!
                val trial = openRequest(app, "foundation", release.versionCode + 1, "${release.versionName}-${offer.revision}", key, offer.revision)
                return json(requestJson(app, trial), 201)
            }
            else -> fail(404, "Not found.")
        }
        return json(baseJson(app, base))
    }

    private fun create(body: JSONObject): MockResponse {
        val name = checkedName(body)
        val slug = body.optString("slug")
        if (!slug.matches(Regex("[a-z][a-z0-9-]{1,30}"))) fail(400, "The app ID must be 2–31 lowercase letters, digits or dashes.")
        if (apps.values.any { it.slug == slug }) fail(409, "The app ID “$slug” is already taken.")
        return json(appJson(addApp(name, slug, "$packagePrefix.${slug.replace('-', '_')}", versionCode = null)), 201)
    }

    private fun delete(app: App, body: JSONObject): MockResponse {
        if (body.optString("confirm") != app.slug) fail(400, "Type the app ID “${app.slug}” to confirm.")
        apps.remove(app.id)
        catalogs.values.forEach { it.apps.remove(app.id) }
        return MockResponse().setResponseCode(204)
    }

    private fun metadata(app: App, body: JSONObject): MockResponse {
        val name = checkedName(body)
        val description = body.optString("description").trim()
        if (description.length > 4000) fail(400, "The description is too long.")
        val renamed = name != app.name
        app.name = name
        app.description = description
        // A new name needs a rebuild; it arrives as a test build to try.
        if (renamed && app.release != null && app.openRequest() == null) rebuildRequest(app)
        return json(appJson(app))
    }

    private fun rebuild(app: App, body: JSONObject): MockResponse {
        val move = body.opt("move_to_public") as? Boolean ?: fail(400, "Send move_to_public as true or false.")
        if (app.release == null) fail(409, "This app has no release to rebuild.")
        if (app.openRequest() != null) fail(409, "Finish the app's open change first.")
        if (move) {
            app.baseUrl = app.moveTo ?: fail(409, "This app has no new address to move to.")
            app.moveTo = null
        }
        rebuildRequest(app)
        return json(appJson(app))
    }

    private fun rebuildRequest(app: App) {
        val release = app.release!!
        openRequest(app, "identity", release.versionCode + 1, release.versionName)
    }

    private fun openRequest(app: App, kind: String, code: Long, name: String, clientKey: String? = null, revision: String? = null): Request {
        val id = newId("req_")
        val request = Request(id, kind, Build(newId("bld_"), "test", app.packageName, code, name, app.packageName, id), clientKey, revision)
        app.builds += request.build
        app.requests += request
        return request
    }

    private fun prepareUserEdition(app: App) {
        val release = app.release?.takeIf { it.state == "ready" } ?: fail(409, "This app has no release to share yet.")
        app.userBuild = Build(newId("bld_"), "user", app.packageName + ".user", release.versionCode, release.versionName, app.packageName)
        app.userEnabled = true
    }

    private fun checkedName(body: JSONObject): String {
        val name = body.optString("name").trim()
        if (name.codePointCount(0, name.length) !in 1..50 || name.any { it.isISOControl() }) fail(400, "Choose a name of 1–50 characters on one line.")
        return name
    }

    private fun waitReason(app: App, base: Base): String? = when {
        app.release == null -> "no_release"
        !base.known -> "base_unknown"
        app.openRequest()?.kind == "foundation" -> null
        app.openRequest() != null -> "open_requests"
        else -> null
    }

    // ---- JSON ---------------------------------------------------------------------------------

    private fun summaryJson(app: App) = JSONObject().put("id", app.id).put("name", app.name).put("slug", app.slug)
        .put("application_id", app.packageName)
        .put("release", app.release?.takeIf { it.state == "ready" }?.let {
            JSONObject().put("version_code", it.versionCode).put("version_name", it.versionName)
        } ?: JSONObject.NULL)

    private fun appJson(app: App): JSONObject = JSONObject().put("id", app.id).put("name", app.name).put("slug", app.slug)
        .put("application_id", app.packageName).put("base_url", app.baseUrl).put("description", app.description)
        .put("cert_sha256", app.certSha256)
        .put("release", app.release?.let { JSONObject().put("version_code", it.versionCode).put("version_name", it.versionName) } ?: JSONObject.NULL)
        .put("builds", JSONArray((app.builds + listOfNotNull(app.userBuild)).map { buildJson(app, it) }))
        .put("identity", if (app.release == null) JSONObject.NULL else JSONObject()
            .put("built_name", app.builtName).put("built_base_url", app.builtBaseUrl)
            .put("release_current", app.builtName == app.name && app.builtBaseUrl == app.baseUrl)
            .put("request_id", app.requests.firstOrNull { it.open && it.kind == "identity" }?.id ?: JSONObject.NULL)
            .put("move_to", app.moveTo ?: JSONObject.NULL))

    private fun buildJson(app: App, build: Build, path: String = apkPath(app.id, build.id)): JSONObject {
        val json = JSONObject().put("id", build.id).put("kind", build.kind).put("state", build.state)
            .put("version_code", build.versionCode).put("version_name", build.versionName)
            .put("is_release", build === app.release).put("request_id", build.requestId ?: JSONObject.NULL)
            .put("download_url", if (build.state == "ready") path else "")
        if (build.state == "ready") json.put("size", build.declaredSize).put("sha256", build.declaredSha256)
        return json
    }

    private fun requestJson(app: App, request: Request) = JSONObject().put("id", request.id).put("kind", request.kind)
        .put("phase", request.phase).put("closed_at", request.closedAt?.toString() ?: JSONObject.NULL)
        .put("revision", request.revision ?: JSONObject.NULL)
        .put("slot", JSONObject().put("state", if (request.open) "holding" else "released"))
        .put("test", JSONObject().put("version_code", request.build.versionCode).put("version_name", request.build.versionName))
        .put("builds", JSONArray(listOf(buildJson(app, request.build))))

    private fun userJson(app: App): JSONObject {
        val build = app.userBuild?.takeIf { app.userEnabled }
        return JSONObject().put("enabled", app.userEnabled).put("application_id", app.packageName + ".user")
            .put("release", build?.takeIf { it.state == "ready" }?.let { buildJson(app, it) } ?: JSONObject.NULL)
            .put("latest_build", build?.let { JSONObject().put("state", it.state) } ?: JSONObject.NULL)
    }

    private fun catalogAppJson(app: App): JSONObject {
        val build = app.userBuild?.takeIf { app.userEnabled && it.state == "ready" }
        return JSONObject().put("id", app.id).put("name", app.name).put("application_id", app.packageName + ".user")
            .put("base_url", app.baseUrl).put("description", app.description).put("cert_sha256", app.certSha256)
            .put("release", build?.let { buildJson(app, it, "/v1/catalog/apps/${app.id}/builds/${it.id}/apk") } ?: JSONObject.NULL)
    }

    private fun aiJson(app: App) = JSONObject().put("enabled", app.aiEnabled).put("configured", app.aiConfigured)
        .put("daily_limit", app.aiDailyLimit)

    private fun baseJson(app: App, base: Base): JSONObject {
        val trial = app.requests.firstOrNull { it.open && it.kind == "foundation" }
        val wait = waitReason(app, base)
        return JSONObject()
            .put("current", JSONObject().put("revision", base.revision ?: JSONObject.NULL)
                .put("title", base.title ?: JSONObject.NULL).put("known", base.known))
            .put("feature_revision", trial?.revision ?: base.revision ?: JSONObject.NULL)
            .put("trial_request_id", trial?.id ?: JSONObject.NULL)
            .put("can_try", wait == null && trial == null && base.offers.any { it.status == "compatible" && it.rollbackSafe })
            .put("wait_reason", wait ?: JSONObject.NULL)
            .put("available", JSONArray(base.offers.map { offer ->
                val triable = offer.status == "compatible" && offer.rollbackSafe
                JSONObject().put("revision", offer.revision).put("title", offer.title).put("notes", offer.notes)
                    .put("status", offer.status).put("rollback_safe", offer.rollbackSafe)
                    .put("issues", JSONArray(offer.issues.map {
                        JSONObject().put("code", it.code).put("path", it.path).put("message", it.message)
                    }))
                    .put("dismissal", JSONObject().put("skipped", offer.skipped)
                        .put("remind_after", offer.remindAfter?.toString() ?: JSONObject.NULL))
                    .put("actions", JSONArray(if (triable) listOf("try", "skip", "remind") else listOf("skip", "remind")))
            }))
    }

    private fun hubJson(release: HubRelease): JSONObject {
        val build = release.build
        val path = if (release.edition == "catalog") "/v1/catalog/hub/apk" else "/v1/hub/${release.edition}/apk"
        val json = JSONObject().put("edition", release.edition).put("application_id", release.packageName)
            .put("name", if (release.edition == "catalog") catalogs[release.catalogId]?.name ?: "Shared apps" else "Hub")
            .put("cert_sha256", StandInKeys.signingKey(release.signer).certSha256)
            .put("version_name", build.versionName).put("version_code", build.versionCode)
            .put("size", build.declaredSize).put("sha256", build.declaredSha256).put("download_url", path)
        if (release.edition == "catalog") json.put("catalog_id", release.catalogId)
        return json
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private fun apk(build: Build): MockResponse {
        if (build.state != "ready") fail(404, "This build has no APK.")
        val response = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(build.apk))
        downloadBytesPerSecond.takeIf { it > 0 }?.let { response.throttleBody(maxOf(1L, it / 10), 100, TimeUnit.MILLISECONDS) }
        return response
    }

    private fun icon(app: App): MockResponse {
        val bytes = app.icon ?: fail(404, "This app has no icon.")
        return MockResponse().setHeader("Content-Type", app.iconType).setBody(Buffer().write(bytes))
    }

    private fun json(body: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun body(request: RecordedRequest): JSONObject {
        val text = request.body.clone().readUtf8()
        return if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrNull()
            ?: fail(400, "The request body is not valid JSON.")
    }

    private fun bearer(request: RecordedRequest): String {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            ?: fail(401, "Sign in with an access token.")
        if (token in revoked) fail(401, "This access token has been revoked.")
        return token
    }

    private fun catalogOf(request: RecordedRequest): Catalog =
        catalogTokens[bearer(request)]?.let(catalogs::get) ?: fail(401, "This catalog access token is not valid.")

    private fun only(method: String, vararg allowed: String) { if (method !in allowed) fail(405, "Method not allowed.") }

    private fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

    companion object {
        const val DEFAULT_CATALOG_ID = "cat_olissln47zjm"
        /** Key names for [setHubRelease] and [Tamper.SIGNER]; apps use the key named after their package. */
        const val HUB_KEY = "hub"
        const val OTHER_KEY = "other"

        fun hubPackage(edition: String, catalogId: String = DEFAULT_CATALOG_ID): String = when (edition) {
            "operator" -> "com.synoza.mytheseus.hub"
            "user" -> "com.synoza.mytheseus.hub.user"
            "catalog" -> "com.synoza.mytheseus.catalog.c" + catalogId.removePrefix("cat_")
            else -> throw IllegalArgumentException("Unknown edition $edition.")
        }

        /** SHA-256 (lowercase hex) of the certificate of the named signing key. */
        fun certSha256(keyName: String): String = StandInKeys.signingKey(keyName).certSha256

        /** The DER of the named key's certificate (Android's `Signature.toByteArray()`). */
        fun certificate(keyName: String): ByteArray = StandInKeys.signingKey(keyName).certificate.encoded

        /** Points the JVM trust store at the stand-in's certificate; [start] does it too. */
        fun trustStandIn() { StandInKeys.tls }

        fun apkPath(appId: String, buildId: String) = "/api/admin/apps/$appId/builds/$buildId/apk"

        private fun hubKey(edition: String, catalogId: String) = if (edition == "catalog") "catalog:$catalogId" else edition

        private val random = SecureRandom()
        private fun randomId(length: Int) = (1..length).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")
        private fun newId(prefix: String) = prefix + randomId(12)
    }
}
