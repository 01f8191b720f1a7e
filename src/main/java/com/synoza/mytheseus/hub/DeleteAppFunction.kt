package com.synoza.mytheseus.hub

/**
 * Passes the app id and the rebuild flag to deleteApp unchanged.
 */
private class DeleteAppFunction(private val viewModel: HubViewModel) : (String, Boolean) -> Unit {
    override fun invoke(id: String, rebuild: Boolean) {
        viewModel.deleteApp(id, rebuild)
    }
}
