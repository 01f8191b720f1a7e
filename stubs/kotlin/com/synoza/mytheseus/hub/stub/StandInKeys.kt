// Stand-in for the Hub server (its TLS certificate, signing keys and APKs); not the real server.
package com.synoza.mytheseus.hub.stub

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyPair
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** A signing key held in a PKCS12 file, as `apksigner --ks` reads it. */
class SigningKey(val name: String, val file: File, val certificate: X509Certificate) {
    /** SHA-256 of the certificate's DER, lowercase hex: what Android reports as the signer. */
    val certSha256: String = sha256Hex(certificate.encoded)
}

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

object StandInKeys {
    const val PASSWORD = "stand-in-pass"
    private const val TLS_PROPERTY = "hub.standin.tlsKeyStore"
    private const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

    /** Keys and APKs are kept here across runs, so a cached APK keeps its signer. */
    val dir: File = File(System.getProperty("java.io.tmpdir"), "hub-server-stand-in").apply { mkdirs() }

    /**
     * The JVM's one TLS certificate, for 127.0.0.1 and localhost. Its key store's path is kept in a
     * System property, so every class loader (Robolectric sandboxes) reuses the same certificate.
     * Making it points the JVM trust store at a PKCS12 file holding it.
     */
    val tls: HeldCertificate by lazy { sharedTls() }
    val serverCertificates: HandshakeCertificates by lazy { HandshakeCertificates.Builder().heldCertificate(tls).build() }

    private val keys = ConcurrentHashMap<String, SigningKey>()

    /** The named signing key, made once and then reused from [dir]. */
    fun signingKey(name: String): SigningKey = keys.getOrPut(name) {
        val file = File(dir, "keys/${name.replace(Regex("[^A-Za-z0-9._-]"), "_")}.p12")
        if (!file.isFile) {
            file.parentFile.mkdirs()
            val temporary = File.createTempFile("key-", ".tmp", file.parentFile)
            writeKeyStore(temporary, HeldCertificate.Builder().rsa2048().commonName("Stand-in key $name")
                .duration(36_500, TimeUnit.DAYS).build())
            // Another JVM may have made it meanwhile; the first one stays.
            if (file.exists()) temporary.delete()
            else Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
        SigningKey(name, file, readKeyStore(file).certificate)
    }

    /**
     * A small real APK (manifest only) of [packageName] at [versionCode], signed (v2+v3) by [key];
     * cached in [dir] by package, code, name and signer.
     */
    @Synchronized
    fun apk(packageName: String, versionCode: Long, versionName: String, key: SigningKey): ByteArray {
        val tag = sha256Hex(versionName.toByteArray()).take(8)
        val out = File(dir, "apks/$packageName-$versionCode-$tag-${key.certSha256.take(16)}.apk")
        if (!out.isFile) {
            out.parentFile.mkdirs()
            val work = Files.createTempDirectory(dir.toPath(), "build-").toFile()
            try {
                File(work, "AndroidManifest.xml").writeText(
                    """<?xml version="1.0" encoding="utf-8"?>
                    |<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                    |    android:versionCode="$versionCode" android:versionName="${escape(versionName)}">
                    |    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34"/>
                    |    <application android:hasCode="false" android:label="$packageName"/>
                    |</manifest>
                    |""".trimMargin(),
                )
                run(work, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", FRAMEWORK, "-F", "out.apk")
                run(work, "apksigner", "sign", "--v4-signing-enabled", "false", "--ks", key.file.path,
                    "--ks-pass", "pass:$PASSWORD", "out.apk")
                Files.move(File(work, "out.apk").toPath(), out.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                work.deleteRecursively()
            }
        }
        return out.readBytes()
    }

    private fun run(directory: File, vararg command: String) {
        val process = ProcessBuilder(*command).directory(directory).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(120, TimeUnit.SECONDS) && process.exitValue() == 0) { "${command[0]} failed: $output" }
    }

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&apos;")

    private fun sharedTls(): HeldCertificate = synchronized(System.getProperties()) {
        val keyFile = System.getProperty(TLS_PROPERTY)?.let(::File)?.takeIf { it.isFile }
            ?: File.createTempFile("tls-", ".p12", dir).also { file ->
                file.deleteOnExit()
                writeKeyStore(file, HeldCertificate.Builder().commonName("127.0.0.1")
                    .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost")
                    .rsa2048().duration(7, TimeUnit.DAYS).build())
                System.setProperty(TLS_PROPERTY, file.path)
            }
        val held = readKeyStore(keyFile)
        val trust = File(keyFile.path.removeSuffix(".p12") + "-trust.p12")
        if (!trust.isFile) {
            val store = emptyStore().apply { setCertificateEntry("hub-stand-in", held.certificate) }
            trust.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
            trust.deleteOnExit()
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        held
    }

    // The JDK's own PKCS12 writer, so certificate entries carry the attribute that marks them trusted.
    private fun emptyStore(): KeyStore =
        runCatching { KeyStore.getInstance("PKCS12", "SUN") }.getOrElse { KeyStore.getInstance("PKCS12") }
            .apply { load(null, null) }

    private fun writeKeyStore(file: File, held: HeldCertificate) {
        val store = emptyStore()
        store.setKeyEntry("key", held.keyPair.private, PASSWORD.toCharArray(), arrayOf(held.certificate))
        file.outputStream().use { store.store(it, PASSWORD.toCharArray()) }
    }

    private fun readKeyStore(file: File): HeldCertificate {
        val store = emptyStore().apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val certificate = store.getCertificate("key") as X509Certificate
        return HeldCertificate(KeyPair(certificate.publicKey, store.getKey("key", PASSWORD.toCharArray()) as PrivateKey), certificate)
    }
}
