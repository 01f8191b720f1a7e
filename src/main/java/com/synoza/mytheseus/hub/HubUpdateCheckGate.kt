/*
 * Gates update checks: begin admits or refuses a check, finish records its result, and clear
 * resets everything; a begun check blocks unforced calls for its key until finish.
 */
package com.synoza.mytheseus.hub

class HubUpdateCheckGate {
    private var key: HubUpdateCheckKey? = null
    private var lastSuccess: Long? = null
    private var running = false

    /**
     * For the same key, a call is refused while a check runs, or after a success at 1000 when now
     * is 25000; at 31000, or when now is before that success, it starts. Force or a new key always
     * starts.
     */
    fun begin(key: HubUpdateCheckKey, force: Boolean, now: Long): Boolean {
        if (!force && key == this.key) {
            if (running) return false
            val last = lastSuccess
            // Skip a repeat check within 30 s of the last success for the same key.
            if (last != null && now >= last && now - last < 30000L) return false
        }
        this.key = key
        running = true
        // Only a later finish(true) can make this key throttle again.
        lastSuccess = null
        return true
    }

    fun finish(success: Boolean, now: Long) {
        running = false
        lastSuccess = if (success) now else null
    }

    fun clear() {
        key = null
        running = false
        lastSuccess = null
    }
}
