/*
 * Runs the app's HubApi against HubServerStandIn: listing apps with their release codes, and
 * downloading a build that must match its declared SHA-256. start runs the server before adding
 * apps, and stop closes it after each test.
 */
package com.synoza.mytheseus.hub

import com.synoza.mytheseus.hub.stub.HubServerStandIn
import com.synoza.mytheseus.hub.stub.Tamper
import com.synoza.mytheseus.hub.stub.sha256Hex
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's own HubApi, with its default client, against the Hub server stand-in. */
@RunWith(RobolectricTestRunner::class)
class HubServerStandInTest {
    private val stub = HubServerStandIn()
    private lateinit var notes: HubServerStandIn.App
    private lateinit var tasks: HubServerStandIn.App

    @Before
    fun start() {
        stub.start()
        notes = stub.addApp("Notes", "notes", "com.example.notes", versionCode = 3)
        tasks = stub.addApp("Tasks", "tasks", "com.example.tasks", versionCode = null)
    }

    @After
    fun stop() = stub.close()

    /**
     * A new operator client for each call, with userEdition false and an empty catalogId.
     */
    private fun api() = HubApi(
        HubConnection(stub.url, stub.operatorToken), RuntimeEnvironment.getApplication().cacheDir,
        userEdition = false, catalogId = "",
    )

    @Test
    fun listsTheAppsItServes() {
        val apps = runBlocking { api().list() }
        assertEquals(
            listOf(Triple(notes.id, "com.example.notes", 3L), Triple(tasks.id, "com.example.tasks", null)),
            apps.map { Triple(it.id, it.applicationId, it.release?.code) },
        )
    }

    @Test
    fun downloadsGoodBuildsAndRefusesTamperedOnes() {
        val api = api()
        val file = runBlocking { api.download(api.detail(notes.id)) }
        assertEquals(notes.release!!.sha256, sha256Hex(file.readBytes()))

        // After the release's SHA256 is tampered with, a detail fetched again makes download throw
        // IllegalStateException instead of returning a file.
        stub.tamper(notes.release!!.id, Tamper.SHA256)
        val tampered = runBlocking { api.detail(notes.id) }
        assertThrows(IllegalStateException::class.java) { runBlocking { api.download(tampered) } }
    }
}
