/*
 * Keeps a queue of update targets, a list of skip reasons and a trial flag in SharedPreferences,
 * and works through the queue one target at a time. runEach removes a target only after its update
 * returns and the coroutine is still active, so an interrupted run starts again from that target.
 * Top-level helpers decide whether an app needs an update and turn failures of an optional load
 * into a message.
 */
package com.synoza.mytheseus.hub

import android.content.SharedPreferences
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import kotlin.coroutines.coroutineContext
import java.util.concurrent.CancellationException

class HubBatchUpdates(private val prefs: SharedPreferences) {
    var targets: List<String>
        get() = runCatching {
            val json = JSONArray(prefs.getString("update_queue", "[]"))
            List(json.length(), json::getString)
        }.getOrDefault(emptyList())
        set(value) {
            // commit() writes synchronously, and check throws if the write fails.
            check(prefs.edit().putString("update_queue", JSONArray(value).toString()).commit())
        }

    suspend fun runEach(progress: (Int) -> Unit, update: suspend (String) -> Unit) {
        progress(targets.size)
        // Each pass reads the queue from prefs again. With [a, b], progress reports 2, 1, then 0.
        while (targets.isNotEmpty()) {
            coroutineContext.ensureActive()
            val target = targets.first()
            update(target)
            coroutineContext.ensureActive()
            targets = targets.drop(1)
            progress(targets.size)
        }
    }

    var skipped: List<String>
        get() = runCatching {
            val json = JSONArray(prefs.getString("update_skipped", "[]"))
            List(json.length(), json::getString)
        }.getOrDefault(emptyList())
        set(value) {
            check(prefs.edit().putString("update_skipped", JSONArray(value).toString()).commit())
        }

    fun noteSkipped(reason: String) {
        // distinct keeps the first occurrence, so a repeated reason is stored once.
        skipped = (skipped + reason).distinct()
    }

    var trials: Boolean
        get() = prefs.getBoolean("update_queue_trials", false)
        set(value) {
            check(prefs.edit().putBoolean("update_queue_trials", value).commit())
        }
}

fun needsHubUpdate(app: HubApp, installed: Long?, trusted: Boolean): Boolean =
    installed != null && trusted && (app.release?.versionCode ?: 0L) > installed

suspend fun optionalHubTrial(load: suspend () -> HubApp): Pair<HubApp?, String?> =
    try {
        load() to null
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        null to "Couldn't check pre-releases. Refresh to try again."
    }
