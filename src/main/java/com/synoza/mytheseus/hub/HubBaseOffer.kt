package com.synoza.mytheseus.hub

import java.time.Instant

/** One base edition offered by the hub. */
data class HubBaseOffer(
    val revision: String,
    val title: String,
    /** Release notes for this edition. */
    val notes: String,
    /** The hub's verdict, e.g. `compatible`. */
    val status: String,
    val rollbackSafe: Boolean,
    val issues: List<HubBaseIssue>,
    val skipped: Boolean,
    val remindAfter: Instant?,
    val actions: List<String>,
) {
    /**
     * True when this edition is compatible, has not been skipped, and is
     * not snoozed until a time still in the future.
     */
    val needsNotice: Boolean
        get() = status == "compatible" && !skipped &&
            (remindAfter == null || !remindAfter.isAfter(Instant.now()))
}
