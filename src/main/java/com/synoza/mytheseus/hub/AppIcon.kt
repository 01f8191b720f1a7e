/*
 * Holds an app icon in one of two decoded forms, a vector drawing or a bitmap, so drawing code can
 * match on the subtype.
 */
package com.synoza.mytheseus.hub

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector

/** A decoded app icon: an SVG drawing or a PNG/JPEG picture. */
sealed interface AppIcon {
    data class Vector(val image: ImageVector) : AppIcon
    data class Picture(val image: ImageBitmap) : AppIcon
}
