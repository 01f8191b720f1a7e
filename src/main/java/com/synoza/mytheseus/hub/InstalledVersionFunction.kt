/*
 * Wraps HubInstaller.installedVersion as a function value from app id to Long?.
 */
package com.synoza.mytheseus.hub

private class InstalledVersionFunction(
    private val installer: HubInstaller,
) : (String) -> Long? {
    override fun invoke(appId: String) = installer.installedVersion(appId)
}
