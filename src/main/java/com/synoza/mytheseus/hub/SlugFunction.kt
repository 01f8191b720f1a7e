/*
 * Wraps viewModel.slug as a String callback, passing the text unchanged.
 */
package com.synoza.mytheseus.hub

private class SlugFunction(private val viewModel: HubViewModel) : (String) -> Unit {
    override fun invoke(slug: String) {
        viewModel.slug(slug)
    }
}
