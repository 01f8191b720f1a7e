/*
 * Runs the Hub under the catalog package and checks what a catalog token gets: only the apps
 * shared with that catalog, no owner controls, and both installs and the Hub's own update check
 * through the /v1/catalog endpoints. start adds two apps, creates a catalog token and shares only
 * Notes with the default catalog, so Private must stay hidden. The second test checks the two
 * refusals the catalog Hub shows when connecting.
 */
package com.synoza.mytheseus.hub

import android.content.ComponentName
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The same program started as the catalog Hub, with a catalog token. */
@RunWith(CatalogHubRunner::class)
class CatalogHubTest : HubJobTest() {
    private lateinit var token: String
    private lateinit var notes: HubServerStandIn.App

    @Before
    fun start() {
        notes = stub.addApp("Notes", "notes", "com.example.notes", 3)
        stub.addApp("Private", "private", "com.example.private", 1)
        token = stub.addCatalog()
        stub.share(HubServerStandIn.DEFAULT_CATALOG_ID, notes.id)
    }

    @Test
    fun catalogTokenListsTheSharedApps() {
        // Confirms that CatalogHubRunner's properties took effect before anything else is checked.
        assertEquals("com.synoza.mytheseus.catalog.colissln47zjm", compose.activity.packageName)
        hub.waitFor("Install and open apps shared with you.")
        hub.connect(stub.url, token, tokenField = "Catalog token").waitFor("1 app").waitFor("Notes")
        assertTrue(stub.calls.contains("GET /v1/catalog/apps"))
        assertFalse(hub.shows("Private") || hub.shows("New app"))
        // The user build's package: the shared Notes is installed and opened under this name, not
        // under com.example.notes.
        val user = "com.example.notes.user"
        hub.tap("Notes").waitFor(user).waitFor("Version 1.3 is ready.")
        assertFalse(hub.shows("Edit name and description") || hub.shows("App controls"))
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        hub.tap("Install").waitFor("Waiting for Android…")
        assertTrue(stub.calls.any { it.startsWith("GET /v1/catalog/apps/") && it.endsWith("/apk") })
        // The user build's APK carries the .user package, so that package is what AndroidHost
        // registers.
        AndroidHost.finish(stub.app(notes.id).userBuild!!.apk)
        hub.waitFor("You're up to date.").tap("Open")
        // Open starts the launcher activity that AndroidHost.install registered for that package.
        assertEquals(ComponentName(user, "$user.MainActivity"), shadowOf(compose.activity).nextStartedActivity.component)
        hub.back().tapIcon("Connection").tap("Check for updates").waitFor("You're up to date.")
        assertTrue(stub.calls.contains("GET /v1/catalog/hub/release"))
    }

    @Test
    fun catalogHubRefusesOperatorTokensAndWithdrawnCatalogs() {
        hub.connect(stub.url, stub.operatorToken, tokenField = "Catalog token")
            .waitFor("Use a catalog access token supplied by the app owner, not an operator token.")
        // Once the token is revoked, the same connect that would have worked shows the withdrawn
        // message.
        stub.revoke(token)
        hub.connect(stub.url, token, tokenField = "Catalog token")
            .waitFor("Access to this shared catalog has been withdrawn or changed. Contact the person who shared it.")
    }
}
