/*
 * Tells which Hub edition is running by comparing the package name with two known names, and
 * builds the matching API client. userEdition both answers and records in enabled whether this is
 * the catalog package, so enabled is only meaningful after userEdition or api has run once.
 */
package com.synoza.mytheseus.hub

import android.content.Context

/**
 * The edition this Hub runs as, decided from the running package name: the operator Hub, the user
 * Hub, or the catalog Hub (a user edition bound to one shared catalog).
 */
object CatalogIdentity {
    /**
     * The package name that marks the catalog Hub; every other package gets enabled = false.
     */
    private const val CATALOG_PACKAGE = "com.synoza.mytheseus.catalog.colissln47zjm"

    /** True in the catalog Hub; set by [userEdition] as soon as the Hub looks at its package. */
    @Volatile
    var enabled = false
        private set

    val icon: Int get() = R.drawable.hub_icon

    /** Every edition but the operator Hub is a user edition. */
    fun userEdition(context: Context): Boolean {
        // Rewritten on every call, so enabled always reflects the package of the context passed
        // last.
        enabled = context.packageName == CATALOG_PACKAGE
        return context.packageName != HubApi.hubPackage(false)
    }

    /** The API client for this edition; outside the catalog Hub it names no catalog. */
    fun api(context: Context, connection: HubConnection): HubApi {
        val user = userEdition(context)
        // The catalog Hub leaves catalogId at HubApi's default, while every other edition passes
        // it as empty.
        return if (enabled) HubApi(connection, context.cacheDir, user)
        else HubApi(connection, context.cacheDir, user, catalogId = "")
    }
}
