/*
 * Drives one APK install through Android's PackageInstaller and publishes its progress as a
 * HubInstallState flow. install checks the download against the expected package, version code and
 * single SHA-256 signer. It then creates a session, records the session id and the expected values
 * in private preferences, streams the file and commits with a broadcast callback. result handles
 * that callback's status, and confirm launches the system confirmation screen saved from it.
 * reconcile rebuilds the phase from the stored records and live sessions, for example after a
 * restart. All of these share the preferences, the preparing flag and the object lock, and finish
 * ends each run by clearing the records.
 */
package com.synoza.mytheseus.hub

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import android.content.pm.PackageInfo
import java.security.MessageDigest

class HubInstaller(private val context: Context) {
    /**
     * Stores the session id, the expected package, certificate and version, the start time and any
     * saved confirmation intent; finish clears all of it at once.
     */
    private val prefs = context.getSharedPreferences("hub-installer", Context.MODE_PRIVATE)
    private val mutable = MutableStateFlow(HubInstallState())
    val state: StateFlow<HubInstallState> = mutable.asStateFlow()
    private val preparing = AtomicBoolean(false)
    private val platform get() = context.packageManager.packageInstaller

    fun installedVersion(packageName: String): Long? = try {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(packageName, 0)
        version(info)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * This app's own package is never reported as openable; any other app must be installed with
     * exactly the expected signer.
     */
    fun canOpen(app: HubApp): Boolean {
        if (app.applicationId == context.packageName) return false
        return hasSigner(app.applicationId, app.certSha256)
    }

    internal fun hasSigner(packageName: String, certificate: String): Boolean =
        try {
            @Suppress("DEPRECATION")
            val installed = context.packageManager.getPackageInfo(packageName, signingFlags())
            val signers = currentCertificates(installed)
            // Only a single signer is accepted; the expected value has its colons stripped and is
            // lowercased, so "AB:CD…" compares as "abcd…" against the hex from
            // currentCertificates.
            signers.size == 1 && signers.single() == certificate.filterNot { it == ':' }.lowercase()
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * True when the recorded package is installed at or above the recorded version and with the
     * recorded certificate. With no stored version the threshold is Long.MAX_VALUE, and a missing
     * package counts as -1, so the check fails.
     */
    private fun expectedInstalled(): Boolean =
        installedVersion(prefs.getString(KEY_PACKAGE, "").orEmpty()).let { (it ?: -1L) >= prefs.getLong(KEY_VERSION, Long.MAX_VALUE) } &&
            hasSigner(prefs.getString(KEY_PACKAGE, "").orEmpty(), prefs.getString(KEY_CERTIFICATE, "").orEmpty())

    @Synchronized
    fun reconcile() {
        if (preparing.get()) return
        // -1 means no install is recorded.
        val remembered = prefs.getInt(KEY_SESSION, -1)
        // Any other session this app owns is left over from an earlier run and is abandoned, even
        // when nothing is recorded.
        platform.mySessions.filter { it.sessionId != remembered }.forEach { session ->
            runCatching { platform.abandonSession(session.sessionId) }
        }
        if (remembered == -1) return
        // The install already landed, so the session is dropped if still present and the records
        // are cleared.
        if (expectedInstalled()) {
            runCatching { platform.abandonSession(remembered) }
            finish(InstallPhase.IDLE)
            return
        }
        val session = platform.mySessions.firstOrNull { it.sessionId == remembered }
        when {
            // The system no longer has the session, so it cannot complete.
            session == null -> finish(InstallPhase.FAILED, "Installation did not finish. You can try again.")
            // A saved confirmation intent means Android is waiting for the user to tap through.
            prefs.contains(KEY_CONFIRMATION) -> mutable.value = HubInstallState(InstallPhase.CONFIRMATION, "Tap to confirm installation in Android.")
            // A sealed session counts as in progress for ten minutes from the stored start time:
            // started 9 minutes ago gives INSTALLING, 11 minutes ago gives RETRY. A missing start
            // time reads as 0, so it falls to RETRY.
            session.isSealed && System.currentTimeMillis() - prefs.getLong(KEY_STARTED, 0) <= 10 * 60_000L ->
                mutable.value = HubInstallState(InstallPhase.INSTALLING, "Waiting for Android…")
            else -> mutable.value = HubInstallState(
                InstallPhase.RETRY,
                "Installation was interrupted. Cancel it to try again.",
            )
        }
    }

    @Synchronized
    fun dismiss() {
        // Only IDLE and FAILED are not pending, so this clears a finished or failed message and
        // leaves an active install visible.
        if (!mutable.value.pending) mutable.value = HubInstallState()
    }

    @Synchronized
    fun cancel() {
        if (preparing.get()) return
        val remembered = prefs.getInt(KEY_SESSION, -1)
        // The records are cleared even when abandoning fails because the session is already gone.
        if (remembered != -1) runCatching { platform.abandonSession(remembered) }
        finish(InstallPhase.IDLE)
    }

    fun install(file: File, app: HubApp, build: HubBuild, selfUpdate: Boolean = false) {
        // A second concurrent call throws here. While this flag is set, reconcile and cancel
        // return early, so they cannot abandon a session that is still being written or clear its
        // records. It is set under their lock, so a reconcile or cancel already running ends first.
        if (!synchronized(this) { preparing.compareAndSet(false, true) }) throw IllegalStateException("Finish the current installation first.")
        try {
            prepareInstall(file, app, build, selfUpdate)
        } finally {
            preparing.set(false)
        }
    }

    private fun prepareInstall(file: File, app: HubApp, build: HubBuild, selfUpdate: Boolean) {
        // Records left by an earlier session block a new install until reconcile, cancel or result
        // clears them.
        check(!prefs.contains(KEY_SESSION)) { "Finish the current installation first." }
        mutable.value = HubInstallState(InstallPhase.PREPARING, "Preparing installation…")
        // Nothing is stored yet during these checks, so a failure only resets the visible state
        // before rethrowing.
        try {
            when {
                // A self update must target this app's own package and already match its installed
                // signer; a normal install must target some other package.
                selfUpdate && app.applicationId == context.packageName &&
                    hasSigner(context.packageName, app.certSha256) -> Unit
                selfUpdate -> throw IllegalStateException("This Hub update does not match the installed Hub's signing identity.")
                app.applicationId == context.packageName ->
                    throw IllegalStateException("Hub cannot replace itself with a generated app.")
            }
            check(context.packageManager.canRequestPackageInstalls()) {
                "Allow Mytheseus Hub to install apps in Android settings first."
            }
            @Suppress("DEPRECATION")
            val archive = context.packageManager.getPackageArchiveInfo(file.absolutePath, signingFlags())
            checkNotNull(archive) { "This download is not a valid APK." }
            verifyIdentity(
                archive.packageName,
                version(archive),
                currentCertificates(archive),
                app.applicationId,
                build.versionCode,
                app.certSha256,
                installedVersion(app.applicationId),
            )
            // The file length must equal the size declared for the build.
            check(file.length() == build.size) { "The downloaded APK size changed." }
        } catch (error: Exception) {
            mutable.value = HubInstallState()
            throw error
        }

        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app.applicationId)
            setSize(file.length())
            // From Android 12 this asks the system to always show the confirmation prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_REQUIRED,
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_OTHER)
            }
        }
        // Failures here are handled inside createSession, which sets FAILED before rethrowing.
        val sessionId = createSession(params)
        try {
            // The records are committed synchronously before any bytes are written, so a restart
            // mid-write still lets reconcile find and judge the session; a failed commit throws
            // into the catch below.
            check(
                prefs.edit()
                    .putInt(KEY_SESSION, sessionId)
                    .putString(KEY_PACKAGE, app.applicationId)
                    .putString(KEY_CERTIFICATE, app.certSha256)
                    .putLong(KEY_VERSION, build.versionCode)
                    .putLong(KEY_STARTED, System.currentTimeMillis())
                    .commit(),
            ) { "Check failed." }
            platform.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    file.inputStream().use { input -> input.copyTo(output) }
                    // fsync persists the written bytes before the session is committed.
                    session.fsync(output)
                }
                // The broadcast carries the session id as opened_session, so result can match it
                // against both the stored id and the installer's own EXTRA_SESSION_ID.
                val callback = Intent(context, HubInstallReceiver::class.java)
                    .setAction("${context.packageName}.INSTALL_RESULT")
                    .putExtra("opened_session", sessionId)
                // The platform fills status extras into this intent when it fires, which requires
                // a mutable PendingIntent from Android 12 on.
                val mutability = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    PendingIntent.FLAG_MUTABLE else 0
                // Using sessionId as the request code keeps each session's PendingIntent separate.
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        callback,
                        PendingIntent.FLAG_UPDATE_CURRENT or mutability,
                    ).intentSender,
                )
            }
            // result may already have run under the lock and moved to CONFIRMATION or a final
            // phase, so only an untouched PREPARING state is advanced.
            synchronized(this) {
                if (mutable.value.phase == InstallPhase.PREPARING) {
                    mutable.value = HubInstallState(InstallPhase.INSTALLING, "Waiting for Android…")
                }
            }
        } catch (error: Exception) {
            // Any failure after the session exists abandons it and clears the records.
            runCatching { platform.abandonSession(sessionId) }
            finish(InstallPhase.FAILED, "Could not start installation. Try again.")
            throw error
        }
    }

    /**
     * prepareInstall's catch does not cover this call, so it reports its own failure; no session
     * id has been recorded at this point.
     */
    internal fun createSession(params: PackageInstaller.SessionParams): Int =
        try {
            platform.createSession(params)
        } catch (error: Exception) {
            finish(InstallPhase.FAILED, "Could not start installation. Try again.")
            throw error
        }

    @Synchronized
    fun result(intent: Intent) {
        val remembered = prefs.getInt(KEY_SESSION, -1)
        // Ignores broadcasts with another action, when no session is recorded, or when either
        // session id differs; the -2 defaults can never equal a stored id, which is at least 0
        // here.
        if (
            intent.action != "${context.packageName}.INSTALL_RESULT" ||
            remembered < 0 ||
            intent.getIntExtra("opened_session", -2) != remembered ||
            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2) != remembered
        ) return
        // A missing status counts as failure and reaches the final branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // Success is trusted only if the recorded package, version and signer are actually
            // present.
            PackageInstaller.STATUS_SUCCESS ->
                if (expectedInstalled()) finish(InstallPhase.IDLE)
                else finish(InstallPhase.FAILED, "Android reported success, but the installed version could not be verified.")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm: Intent? = intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // The confirmation screen must belong to the recorded session; otherwise the
                // session is abandoned and the records cleared before FAILED is shown.
                if (
                    confirm == null ||
                    confirm.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != remembered
                ) {
                    cancel()
                    finish(InstallPhase.FAILED, "Android could not confirm this installation.")
                    return
                }
                // Stored as an intent URI so confirm can launch it later, even after a restart,
                // and reconcile can restore CONFIRMATION from it.
                if (!prefs.edit().putString(KEY_CONFIRMATION, confirm.toUri(Intent.URI_INTENT_SCHEME)).commit()) {
                    cancel()
                    finish(InstallPhase.FAILED, "Could not save the installation. Try again.")
                    return
                }
                mutable.value = HubInstallState(InstallPhase.CONFIRMATION, "Tap to confirm installation in Android.")
            }
            PackageInstaller.STATUS_FAILURE_INVALID,
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                finish(
                    InstallPhase.FAILED,
                    "This copy cannot take the update. Contact the app owner; keep your installed app and its data.",
                )
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                finish(InstallPhase.FAILED, "Installation cancelled. You can try again.")
            else -> finish(
                InstallPhase.FAILED,
                "Android could not install this app. Check available storage and try again.",
            )
        }
    }

    @Synchronized
    fun confirm(activity: Activity) {
        // Reconciling first clears stale sessions and records, so a confirmation for a session
        // that no longer exists is gone before it is read.
        reconcile()
        val uri = prefs.getString(KEY_CONFIRMATION, null) ?: return
        try {
            val intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)
            // The defaults -1 and -2 differ, so a missing id on either side never passes.
            check(intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) == prefs.getInt(KEY_SESSION, -2)) {
                "Check failed."
            }
            activity.startActivity(intent)
            // Resetting the start time makes reconcile's ten-minute window count from the user's
            // tap.
            prefs.edit()
                .remove(KEY_CONFIRMATION)
                .putLong(KEY_STARTED, System.currentTimeMillis())
                .commit()
            mutable.value = HubInstallState(InstallPhase.INSTALLING, "Waiting for Android…")
        } catch (_: Exception) {
            // Any parse, check or launch failure abandons the session and clears the records.
            cancel()
            finish(InstallPhase.FAILED, "The confirmation expired. Try installing again.")
        }
    }

    private fun finish(phase: InstallPhase, message: String = "") {
        // commit writes synchronously, so the cleared records are on disk before the new state is
        // published.
        prefs.edit().clear().commit()
        mutable.value = HubInstallState(phase, message)
    }

    companion object {
        private const val KEY_SESSION = "session"
        private const val KEY_PACKAGE = "package"
        private const val KEY_CERTIFICATE = "certificate"
        private const val KEY_VERSION = "version"
        private const val KEY_STARTED = "started"
        private const val KEY_CONFIRMATION = "confirmation"

        @Volatile private var instance: HubInstaller? = null
        /**
         * Double-checked creation keeps one installer per process, built on the application
         * context so no Activity is retained.
         */
        fun get(context: Context): HubInstaller =
            instance ?: synchronized(this) {
                instance ?: HubInstaller(context.applicationContext).also { instance = it }
            }
    }
}

/**
 * Uses the full 64-bit longVersionCode on Android 9 and later, and the legacy int code before
 * that.
 */
internal fun version(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

/**
 * GET_SIGNATURES is always requested, so older releases and the fallback in currentCertificates
 * have signers to read.
 */
@Suppress("DEPRECATION")
internal fun signingFlags(): Int =
    PackageManager.GET_SIGNATURES or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else 0

@Suppress("DEPRECATION")
fun currentCertificates(info: PackageInfo): List<String> {
    // Falls back to the legacy signatures when no signing info is available
    val signatures = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners
    } else {
        null
    }) ?: info.signatures ?: emptyArray()
    // Each signer becomes the SHA-256 of its encoded bytes in lowercase hex; a 32-byte digest
    // gives 64 characters, and a byte 0x0a prints as "0a".
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
    }
}

/**
 * Throws IllegalStateException through error on the first mismatch. It returns normally only when
 * the archive is exactly the expected package, version and single signer and is newer than any
 * installed copy.
 */
fun verifyIdentity(
    actualPackage: String,
    actualCode: Long,
    certificates: List<String>,
    expectedPackage: String,
    expectedCode: Long,
    expectedCertificate: String,
    installedCode: Long?
) {
    if (actualPackage != expectedPackage || actualCode != expectedCode || expectedCode <= 0L)
        error("The APK does not match this app and version.")
    // Colons are stripped and case is folded, so "AB:CD…" becomes "abcd…"; the result must then be
    // exactly 64 hex digits.
    val certificate = expectedCertificate.replace(":", "").lowercase()
    if (!certificate.matches(Regex("[a-f0-9]{64}")) || certificates.size != 1 ||
        certificates.single() != certificate
    ) error("The APK signing certificate does not match this app.")
    // The archive must be strictly newer: installed 5 with archive 5 fails, and archive 6 passes;
    // null means the app is not installed.
    if (installedCode != null && actualCode <= installedCode) error(
        "The installed app is already this version or newer. Open it to manage any active trial."
    )
}
