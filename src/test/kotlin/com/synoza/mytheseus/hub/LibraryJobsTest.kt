package com.synoza.mytheseus.hub

import androidx.test.core.app.ApplicationProvider
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Connect, disconnect, the library and an app's detail, from MainActivity. */
class LibraryJobsTest : HubJobTest() {
    private lateinit var notes: HubServerStandIn.App
    private lateinit var paint: HubServerStandIn.App
    private lateinit var sketch: HubServerStandIn.App

    @Before
    fun start() {
        notes = stub.addApp("Notes", "notes", "com.example.notes", 3, icon = SVG.toByteArray(), description = "Quick notes with tags.")
        paint = stub.addApp("Paint", "paint", "com.example.paint", 5, icon = PNG, iconType = "image/png")
        sketch = stub.addApp("Sketch", "sketch", "com.example.sketch", versionCode = null)
    }

    private fun connected() = hub.connect(stub.url, stub.operatorToken).waitFor("3 apps")

    @Test
    fun connectListsTheAppsWithTheirIconsAndIsKeptAcrossRestarts() {
        connected()
        // Waits until all three apps have an entry, Sketch's included.
        hub.waitUntil { hub.model.state.value.icons.size == 3 }
        val icons = hub.model.state.value.icons
        assertTrue(icons[notes.id] is AppIcon.Vector)
        assertTrue(icons[paint.id] is AppIcon.Picture)
        // Sketch's key is present with a null value, so a missing icon is recorded as such rather
        // than left unloaded.
        assertTrue(icons.containsKey(sketch.id) && icons[sketch.id] == null)
        // With no picture, Sketch's tile is expected to show the text S.
        hub.waitFor("S")

        // A new view model reads only what was saved, so this checks that the connection outlives
        // the activity.
        val restarted = HubViewModel(ApplicationProvider.getApplicationContext()).state.value
        assertTrue(restarted.connected)
        assertEquals(stub.operatorToken, restarted.token)
        assertEquals(HubPage.LIBRARY, restarted.page)
    }

    @Test
    fun connectionErrorsShowTheirMessageAndStayOnThePage() {
        // Plain http is refused, and so is an address with a path on the next line, both with the
        // same message.
        hub.connect("http://127.0.0.1:1", stub.operatorToken).waitFor("Use an HTTPS address without a path, password, query or fragment.")
        hub.connect("${stub.url}/admin", stub.operatorToken).waitFor("Use an HTTPS address without a path, password, query or fragment.")
        hub.connect(stub.url, " ").waitFor("Enter the access token supplied by your server.")
        hub.connect(stub.url, "op_wrong").waitFor("The access token was refused. Check your connection settings.")
        assertFalse(hub.model.state.value.connected)
        assertTrue(hub.shows("Connect"))
    }

    @Test
    fun disconnectForgetsTheToken() {
        connected()
        hub.tapIcon("Connection").waitFor("Disconnect").tap("Disconnect").waitFor("Connect")
        assertFalse(HubViewModel(ApplicationProvider.getApplicationContext()).state.value.connected)
        assertTrue(hub.shows("Server address"))
    }

    @Test
    fun libraryShowsPillsLayoutsRefreshAndErrors() {
        HubRobot.installPackage("com.example.notes", 3)
        // Paint at 4 under a release of 5 shows Update. Notes at 3 equals its release and shows
        // Installed.
        HubRobot.installPackage("com.example.paint", 4)
        connected()
        hub.waitFor("Installed").waitFor("Update")
        hub.tapIcon("Grid")
        assertEquals(LibraryLayout.GRID, hub.model.state.value.layout)

        stub.addApp("Tasks", "tasks", "com.example.tasks")
        hub.tapIcon("Refresh").waitFor("4 apps")
        stub.revoke(stub.operatorToken)
        hub.tapIcon("Refresh").waitFor("The access token was refused. Check your connection settings.")
    }

    @Test
    fun emptyLibraryShowsItsText() {
        val empty = HubServerStandIn().start()
        try {
            hub.connect(empty.url, empty.operatorToken).waitFor("No apps yet. Tap New app to make one.")
        } finally {
            empty.close()
        }
    }

    @Test
    fun detailShowsTheAppAndItsReleaseAndBackReturns() {
        connected()
        hub.tap("Notes").waitFor("Quick notes with tags.")
        // "1.3" is the default version name "1." plus the version code 3.
        hub.waitFor("com.example.notes").waitFor("Version 1.3 is ready.").waitFor("Install")
        hub.tapIcon("Back").waitFor("3 apps")
        hub.tap("Sketch").waitFor("No installable release yet.")
        assertNull(hub.model.state.value.selected?.release)
        // The system back action returns to the library just as the toolbar's Back does.
        hub.back().waitFor("3 apps")
    }

    companion object {
        const val SVG = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 48 48"><rect x="0" y="0" width="48" height="48" fill="#3f6fb5"/></svg>"""
        /** A 1×1 red PNG. */
        val PNG: ByteArray = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==",
        )
    }
}
