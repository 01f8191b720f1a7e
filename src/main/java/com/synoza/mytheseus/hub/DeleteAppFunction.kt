package com.synoza.mytheseus.hub

/**
 * Passes the typed confirmation and the uninstall flag to deleteApp unchanged.
 */
private class DeleteAppFunction(private val viewModel: HubViewModel) : (String, Boolean) -> Unit {
    override fun invoke(confirm: String, uninstallToo: Boolean) {
        viewModel.deleteApp(confirm, uninstallToo)
    }
}
