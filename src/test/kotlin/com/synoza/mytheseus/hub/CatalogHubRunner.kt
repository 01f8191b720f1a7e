/*
 * Starts tests under the catalog Hub's package by giving Robolectric its build properties from a
 * classpath resource; if the resource is missing, a null stream reaches load, which throws.
 */
package com.synoza.mytheseus.hub

import java.util.Properties
import org.robolectric.RobolectricTestRunner

/** Runs a test with the Hub started under the catalog Hub's package (the build links both). */
class CatalogHubRunner(type: Class<*>) : RobolectricTestRunner(type) {
    override fun getBuildSystemApiProperties() = Properties().apply {
        CatalogHubRunner::class.java.getResourceAsStream("/com/android/tools/catalog_test_config.properties").use(::load)
    }
}
