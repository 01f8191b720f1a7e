/*
 * Wraps the compose test rule in actions a person would take (type, tap, back, toggle, resume,
 * restart) and in waits that fail after 20 s with the view model's state in the message. Most
 * actions first wait for idle, meaning the view model no longer reports busy, so a tap never lands
 * while the buttons are disabled. The companion holds helpers that need no test instance: the
 * freshProcess rule and two ways to register installed packages with Robolectric's package
 * manager.
 */
package com.synoza.mytheseus.hub

import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.synoza.mytheseus.hub.stub.HubServerStandIn
import java.lang.reflect.Modifier
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Drives the Hub from MainActivity as a person would: types, taps and waits for the screen. */
class HubRobot(private val compose: AndroidComposeTestRule<*, MainActivity>) {
    /**
     * Looked up again on each read from the current activity, so after restart it returns the new
     * activity's view model.
     */
    val model: HubViewModel get() = ViewModelProvider(compose.activity)[HubViewModel::class.java]

    /**
     * True when at least one node has the text, so duplicate matches still count.
     */
    fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) = apply {
        try {
            compose.waitUntil(20_000) { shows(text, substring) }
        } catch (timeout: Throwable) {
            // The timeout is rethrown as an AssertionError carrying the view model's error, notice
            // and full state, so a failed wait shows what the Hub held at the time.
            throw AssertionError("\"$text\" not shown; error=${model.state.value.error} notice=${model.state.value.notice} ${model.state.value}", timeout)
        }
    }

    /**
     * Same 20 s limit as waitFor, but a timeout keeps compose's own error and adds no state.
     */
    fun waitUntil(condition: () -> Boolean) = apply { compose.waitUntil(20_000, condition) }

    fun type(field: String, value: String) = apply { compose.onNodeWithText(field).performTextReplacement(value) }

    /** Waits until the Hub is no longer busy, as a person waits for the buttons to come back. */
    fun idle() = apply {
        // busy can turn false before the screen recomposes, so waitForIdle then lets the screen
        // catch up.
        compose.waitUntil(20_000) { !model.state.value.busy }
        compose.waitForIdle()
    }

    fun tap(text: String, substring: Boolean = false) = apply {
        idle()
        val node = compose.onNodeWithText(text, substring)
        // Scrolling fails for a node outside any scrollable parent; that failure is ignored and
        // the click still runs.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Android's Back, once the Hub is idle. */
    fun back() = apply {
        idle()
        compose.activity.onBackPressedDispatcher.onBackPressed()
    }

    fun tapIcon(description: String) = apply {
        idle()
        // Waits for the icon to appear, because onNodeWithContentDescription fails at once if the
        // node is not composed yet.
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }

    /** Types the address and token on the connection page and taps Connect. */
    fun connect(url: String, token: String, tokenField: String = "Hub token") = apply {
        // Fields are found by their label text. The catalog Hub labels its token field Catalog
        // token, so tokenField is a parameter.
        type("Server address", url)
        type(tokenField, token)
        tap("Connect")
    }

    /** Taps the page's [nth] switch, counted from the top. */
    fun toggle(nth: Int = 0) = apply {
        idle()
        // Indexes all toggleable nodes in composition order, so a switch added above shifts which
        // one nth picks, and an index past the end fails.
        val node = compose.onAllNodes(isToggleable())[nth]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * The cast holds for a rule made by createAndroidComposeRule, whose activityRule is an
     * ActivityScenarioRule.
     */
    private fun scenario() = (compose.activityRule as ActivityScenarioRule<*>).scenario

    /** The Hub goes to the background and comes back, as after another app or Android's settings. */
    fun resume() = apply {
        // Stepping down to STARTED pauses the activity, and stepping back to RESUMED resumes it,
        // so the resume handling runs again without stopping the activity.
        scenario().moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
    }

    /** A restart: the activity and the view model are made anew from what the phone kept. */
    fun restart() = apply {
        idle()
        // Clearing the store first makes recreate build a new view model instead of keeping the
        // old one, so only state the app saved survives.
        compose.activity.viewModelStore.clear()
        scenario().recreate()
        compose.waitForIdle()
    }

    companion object {
        /**
         * A new app process for each test: Robolectric keeps one class loader for a test class, so
         * the statics a real process starts without (the installer singleton, the view model
         * factory with its Application) are cleared before the activity starts.
         */
        fun freshProcess() = TestRule { base, _ ->
            object : Statement() {
                override fun evaluate() {
                    // For each listed class, every static field whose type is that class itself is
                    // set to null; other statics are kept.
                    for (type in listOf(HubInstaller::class.java, ViewModelProvider.AndroidViewModelFactory::class.java)) {
                        type.declaredFields.filter { Modifier.isStatic(it.modifiers) && it.type == type }.forEach {
                            it.isAccessible = true
                            it.set(null, null)
                        }
                    }
                    base.evaluate()
                }
            }
        }

        /** Registers a package as installed on this phone, as Android would after installing it. */
        fun installPackage(packageName: String, versionCode: Long) {
            // A bare info with only a package name and version, with no signatures, unlike
            // installSigned.
            val info = PackageInfo().apply {
                this.packageName = packageName
                longVersionCode = versionCode
            }
            shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        }

        /** Registers a package as installed, signed by the stand-in's key [key]; the Hub's own package keeps its info. */
        fun installSigned(packageName: String, versionCode: Long, key: String = packageName) {
            val pm = RuntimeEnvironment.getApplication().packageManager
            // If the name is not registered, getPackageInfo throws, and a bare info is built
            // instead.
            val info = runCatching { pm.getPackageInfo(packageName, 0) }.getOrElse { PackageInfo().apply { this.packageName = packageName } }
            info.longVersionCode = versionCode
            @Suppress("DEPRECATION")
            info.signatures = arrayOf(Signature(HubServerStandIn.certificate(key)))
            shadowOf(pm).installPackage(info)
        }
    }
}
