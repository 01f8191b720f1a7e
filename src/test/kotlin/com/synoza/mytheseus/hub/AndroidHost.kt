/*
 * Lets tests complete Android's side of a package install under Robolectric: it finds the session
 * committed last, delivers a status to the IntentSender given at commit, and registers a parsed
 * APK as installed. answer reads ShadowPackageInstaller's private fields by name, so it works only
 * while those fields are called sessionInfos, sessions and statusReceiver. A test usually waits
 * until the app reaches its installing phase and then calls finish, or calls answer alone to
 * report a cancel or a failure. The two shadow classes let Android's own signature verification
 * run on the JVM when install parses an APK with signing flags.
 */
package com.synoza.mytheseus.hub

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.SigningInfo
import android.os.Looper
import java.io.EOFException
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Plays Android's part of an install under Robolectric, whose PackageInstaller keeps the sessions
 * an app writes but, on `commit`, only sends an answer with no status and installs nothing.
 * - [answer]: Android's answer for the session the app committed last, sent through the
 *   IntentSender the app committed it with; STATUS_PENDING_USER_ACTION carries the confirmation
 *   intent (EXTRA_SESSION_ID set), as Android's does. It first marks the session sealed, as
 *   Android did on commit; a final status ends the session.
 * - [install]: parses a real APK, signers included, and registers it as installed, with a launcher
 *   activity as every generated app has (the stand-in's APKs are manifest-only).
 * - [finish]: [install], then [answer] STATUS_SUCCESS.
 * The shadows below let Robolectric read the signers of the stand-in's (v2/v3-signed) APKs; they
 * are registered in robolectric.properties.
 */
object AndroidHost {
    /**
     * These are getters, so each use takes the current test's application rather than one captured
     * when the object was first touched.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val packages get() = shadowOf(context.packageManager)

    /** The session the app committed last. */
    fun session(): Int = context.packageManager.packageInstaller.mySessions.maxOf { it.sessionId }

    /**
     * Call this only after the app committed the session. An id with no recorded info throws
     * NoSuchElementException from getValue, and a session that was never committed fails the
     * checkNotNull below.
     */
    fun answer(status: Int, session: Int = session()) {
        val installer = shadowOf(context.packageManager.packageInstaller)
        // Android sealed the session when the app committed it; Robolectric leaves it open.
        ReflectionHelpers.getField<Map<Int, PackageInstaller.SessionInfo>>(installer, "sessionInfos").getValue(session).sealed = true
        val sessions = ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(installer, "sessions")
        // The IntentSender from the commit is kept on the Session's shadow, so the session is
        // looked up first and its shadow extracted.
        val sender = ReflectionHelpers.getField<IntentSender?>(Shadow.extract(sessions.getValue(session)), "statusReceiver")
        val result = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)
        // Only STATUS_PENDING_USER_ACTION gets the nested intent; success and failure statuses
        // carry just the session id and the status.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) result.putExtra(
            Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, session),
        )
        checkNotNull(sender) { "Session $session was not committed." }
        // A final answer ends the session, which Android then no longer lists.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) context.packageManager.packageInstaller.abandonSession(session)
        // The intent is sent after the abandon, so the app's receiver already sees the session
        // gone. Idling the main looper then runs that receiver before answer returns.
        sender.sendIntent(context, 0, result, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun install(apk: ByteArray): PackageInfo {
        // The parser needs a file path, so the bytes go to a temporary file, which finally deletes
        // whether or not parsing succeeds.
        val file = File.createTempFile("installed-", ".apk").apply { writeBytes(apk) }
        val info = try {
            // A null from getPackageArchiveInfo means the bytes did not parse as an APK, and it
            // becomes an IllegalStateException.
            checkNotNull(context.packageManager.getPackageArchiveInfo(file.path, signingFlags())) { "Not a valid APK." }
        } finally {
            file.delete()
        }
        // Registers the parsed info, signers included, under its package name; tests read the new
        // version code from it afterwards.
        packages.installPackage(info)
        // The activity is always named packageName.MainActivity, the component that CatalogHubTest
        // expects Open to start.
        val main = ComponentName(info.packageName, "${info.packageName}.MainActivity")
        packages.addActivityIfNotPresent(main)
        // The MAIN/LAUNCHER filter lets a launch intent for the package resolve to that activity.
        packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return info
    }

    fun finish(apk: ByteArray) {
        // The install comes before the success answer, so when the app handles success the new
        // version is already readable.
        install(apk)
        answer(PackageInstaller.STATUS_SUCCESS)
    }
}

/**
 * Android's APK signature check reads the APK through an mmap that the JVM refuses; this reads the
 * same bytes through a FileChannel instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMemoryMappedFileDataSource {
    /**
     * The shadowed Android object; its private fields mFd and mFilePosition give the file and
     * where the mapped region starts.
     */
    @RealObject lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@org.robolectric.annotation.ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(real, "mFd")).channel
        val buffer = ByteBuffer.allocate(size)
        // A positional read may return fewer bytes than asked for, so the loop repeats from the
        // buffer's position until the buffer is full. A -1 before then means the file ended early
        // and throws EOFException. Positional reads leave the channel's own position untouched.
        while (buffer.hasRemaining()) if (channel.read(buffer, start + buffer.position()) < 0) throw EOFException()
        // flip sets the limit to the bytes read and the position to zero, so consume reads them
        // from the start.
        buffer.flip()
        ReflectionHelpers.callInstanceMethod<Unit>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer))
    }
}

/** Lets SigningInfo answer from the signing details Android parsed (the stock shadow answers only what a test set). */
@Implements(SigningInfo::class)
class ShadowRealSigningInfo
