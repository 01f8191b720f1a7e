/*
 * Installs file for app through the model's installer; a null app.release makes requireNotNull
 * throw IllegalArgumentException.
 */
package com.synoza.mytheseus.hub

import java.io.File

internal class InstallNoticeJob(
    private val model: HubViewModel,
    private val file: File,
    private val app: HubApp,
    private val selfUpdate: Boolean,
) {
    fun run() = model.installer.install(file, app, requireNotNull(app.release), selfUpdate)
}
