/*
 * Takes the result broadcast of an install session and passes the intent to the shared
 * HubInstaller. It then reposts the install notification from the installer's new state, which
 * removes the notification once nothing is pending.
 */
package com.synoza.mytheseus.hub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives Android's answer for an install session and hands it to the installer. */
class HubInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val installer = HubInstaller.get(context)
        installer.result(intent)
        // Read after result(), so the notification shows the state that this result produced.
        Control.publishInstallProgress(context, installer.state.value)
    }
}
