/*
 * Stores one flag, whether screen capture is allowed, in a private preferences file; it reads
 * false until set, and apply() writes it asynchronously.
 */
package com.synoza.mytheseus.hub

import android.content.Context

class RecordingPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("hub_recording", Context.MODE_PRIVATE)

    var allowed: Boolean
        get() = prefs.getBoolean("allow_screen_capture", false)
        set(value) {
            prefs.edit().putBoolean("allow_screen_capture", value).apply()
        }
}
