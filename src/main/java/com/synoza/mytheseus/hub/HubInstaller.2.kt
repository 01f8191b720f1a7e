package com.synoza.mytheseus.hub

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

/**
 * On API 28 and later, longVersionCode can carry a major version in its upper 32 bits. Older
 * releases only expose the int versionCode.
 */
internal fun version(info: PackageInfo): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

/**
 * Both flags are requested on API 28 and later, so currentCertificates can fall back to the legacy
 * signatures when signingInfo is null.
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
    // Each signer becomes 64 lowercase hex characters: 32 SHA-256 bytes, each formatted with
    // "%02x".
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString(separator = "") { "%02x".format(it) }
    }
}

/**
 * Throws IllegalStateException at the first failed check. A null installedCode means nothing is
 * installed, so the upgrade check is skipped.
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
    // A non-positive expected code is rejected even when it equals the actual code.
    if (actualPackage != expectedPackage || actualCode != expectedCode || expectedCode <= 0L)
        error("The APK does not match this app and version.")
    // Accepts colon-separated or uppercase fingerprints, e.g. "AB:CD:..." becomes "abcd...", to
    // match currentCertificates output.
    val certificate = expectedCertificate.replace(":", "").lowercase()
    // Exactly one signer is required, so an APK with two signers fails even if one matches.
    if (!certificate.matches(Regex("[a-f0-9]{64}")) || certificates.size != 1 ||
        certificates.single() != certificate
    ) error("The APK signing certificate does not match this app.")
    // Only a strictly newer code passes, so reinstalling the same version is refused.
    if (installedCode != null && actualCode <= installedCode) error(
        "The installed app is already this version or newer. Open it to manage any active trial."
    )
}
