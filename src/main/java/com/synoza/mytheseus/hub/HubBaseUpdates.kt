/*
 * Turns the hub's base-edition JSON into HubBaseUpdates and HubBaseOffer values, and sends a
 * foundation trial request whose id is kept in SharedPreferences. parseHubBaseUpdates reads
 * required fields strictly, so a missing key or an unknown status throws rather than giving a
 * partial result. sendBaseTry reuses the saved id across calls until a response arrives that
 * isTrialClosed does not treat as closed.
 */
package com.synoza.mytheseus.hub

import android.content.SharedPreferences
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The available editions and what this app can do about them.
 */
data class HubBaseUpdates(
    val currentRevision: String?,
    val currentTitle: String?,
    val known: Boolean,
    /** The revision this app's features support. */
    val featureRevision: String?,
    val trialRequestId: String?,
    val canTry: Boolean,
    /** Why the trial is not open yet, as given by the hub. */
    val waitReason: String?,
    val available: List<HubBaseOffer>,
)

/**
 * Both an absent key and an explicit JSON null give null; any other value is read with getString.
 */
private fun JSONObject.parseNullableString(name: String): String? =
    if (isNull(name)) null else getString(name)

fun parseHubBaseUpdates(raw: JSONObject): HubBaseUpdates {
    val current = raw.getJSONObject("current")
    val available = raw.getJSONArray("available")
    return HubBaseUpdates(
        current.parseNullableString("revision"),
        current.parseNullableString("title"),
        current.getBoolean("known"),
        raw.parseNullableString("feature_revision"),
        raw.parseNullableString("trial_request_id"),
        raw.getBoolean("can_try"),
        raw.parseNullableString("wait_reason"),
        List(available.length()) { index ->
            val offer = available.getJSONObject(index)
            // Each offer must carry a dismissal object, and remind_after, when not null, must be
            // an ISO-8601 instant or Instant.parse throws.
            val dismissal = offer.getJSONObject("dismissal")
            val issues = offer.getJSONArray("issues")
            val actions = offer.getJSONArray("actions")
            val status = offer.getString("status")
            // Any status other than these three throws IllegalArgumentException and rejects the
            // whole response.
            require(status in setOf("compatible", "blocked", "conflict"))

            HubBaseOffer(
                revision = offer.getString("revision"),
                title = offer.getString("title"),
                notes = offer.getString("notes"),
                status = status,
                rollbackSafe = offer.getBoolean("rollback_safe"),
                issues = List(issues.length()) { issueIndex ->
                    val issue = issues.getJSONObject(issueIndex)
                    HubBaseIssue(
                        code = issue.getString("code"),
                        path = issue.getString("path"),
                        message = issue.getString("message"),
                    )
                },
                skipped = dismissal.getBoolean("skipped"),
                remindAfter = dismissal.parseNullableString("remind_after")?.let(Instant::parse),
                actions = List(actions.length(), actions::getString),
            )
        },
    )
}

/**
 * send receives the request id to use and returns the hub's reply; key names the preference slot
 * holding that id.
 */
suspend fun SharedPreferences.sendBaseTry(
    key: String,
    newId: () -> String = { UUID.randomUUID().toString() },
    send: suspend (String) -> JSONObject,
): JSONObject {
    fun save(value: String): String {
        // commit writes synchronously, so the id is stored before send runs; if the write fails,
        // check throws and nothing is sent.
        check(edit().putString(key, value).commit()) { "Could not save this trial. Please try again." }
        return value
    }

    // Reuse a saved request id; if the server reports that trial as closed, retry once with a fresh id.
    val response = send(getString(key, null) ?: save(newId()))
    // Removing the key on success means the next call starts with a new id.
    if (!response.isTrialClosed()) return response.also { edit().remove(key).apply() }

    // The retry always saves and sends a fresh id, even if the first id was new.
    val retry = send(save(newId()))
    if (!retry.isTrialClosed()) return retry.also { edit().remove(key).apply() }
    edit().remove(key).apply()
    throw HubApiException("This foundation trial has already ended. Refresh and try again.")
}

/**
 * A missing phase reads as an empty string, which matches none of these values.
 */
private fun JSONObject.isTrialClosed(): Boolean =
    optString("phase") in setOf("done", "cancelled", "withdrawn", "declined") ||
        (has("closed_at") && !isNull("closed_at"))
