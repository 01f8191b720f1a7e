/*
 * Adapts HubInstaller.canOpen into a plain function value taking a HubApp.
 */
package com.synoza.mytheseus.hub

private class CanOpenFunction(private val installer: HubInstaller) : (HubApp) -> Boolean {
    override fun invoke(app: HubApp) = installer.canOpen(app)
}
