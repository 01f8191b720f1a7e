/*
 * Supplies a light and a dark Material 3 color scheme and a theme wrapper that picks one from the
 * system dark-mode setting, with 16dp rounded corners for medium and large shapes. The same file
 * also holds helpers for drawing 24dp vector icons. glyph runs a caller's PathBuilder lambda and
 * turns the resulting nodes into a single black-filled path. Inside that lambda, roundRect can be
 * called to append rounded-rectangle subpaths.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Color roles not named here keep lightColorScheme's default values.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF285D55), onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFC6E9DF), onPrimaryContainer = Color(0xFF052B25),
    secondary = Color(0xFF4F625D), onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFD9E6E1), onSecondaryContainer = Color(0xFF0C1F1B),
    tertiary = Color(0xFF7A5A2E), onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFFFE1B8), onTertiaryContainer = Color(0xFF2B1A00),
    background = Color(0xFFFBF8F2), onBackground = Color(0xFF1D1C19),
    surface = Color(0xFFFBF8F2), onSurface = Color(0xFF1D1C19),
    surfaceVariant = Color(0xFFE8E3D9), onSurfaceVariant = Color(0xFF4A4740),
    error = Color(0xFFB3261E), onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFDECEB), onErrorContainer = Color(0xFF410E0B),
    outline = Color(0xFF7B776E), outlineVariant = Color(0xFFD5CFC4),
    surfaceContainerLowest = Color(0xFFFFFFFF), surfaceContainer = Color(0xFFF1EDE4),
    surfaceContainerHigh = Color(0xFFEBE7DE), surfaceContainerHighest = Color(0xFFE5E1D8),
    surfaceContainerLow = Color(0xFFF6F2EA)
)

/**
 * Color roles not named here keep darkColorScheme's default values.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF93D2C3), onPrimary = Color(0xFF00382F),
    primaryContainer = Color(0xFF0F4B42), onPrimaryContainer = Color(0xFFB4EFE0),
    secondary = Color(0xFFB5CBC4), onSecondary = Color(0xFF20352F),
    secondaryContainer = Color(0xFF364A45), onSecondaryContainer = Color(0xFFD1E7E0),
    tertiary = Color(0xFFF0C58A), onTertiary = Color(0xFF432C00),
    tertiaryContainer = Color(0xFF5E4212), onTertiaryContainer = Color(0xFFFFE1B8),
    background = Color(0xFF141311), onBackground = Color(0xFFE7E2DA),
    surface = Color(0xFF141311), onSurface = Color(0xFFE7E2DA),
    surfaceVariant = Color(0xFF3A3833), onSurfaceVariant = Color(0xFFCCC6BB),
    error = Color(0xFFF2B8B5), onError = Color(0xFF601410),
    errorContainer = Color(0xFF8C1D18), onErrorContainer = Color(0xFFF9DEDC),
    outline = Color(0xFF959086), outlineVariant = Color(0xFF4A4740),
    surfaceContainerLowest = Color(0xFF0F0E0C), surfaceContainer = Color(0xFF211F1C),
    surfaceContainerHigh = Color(0xFF2B2A26), surfaceContainerHighest = Color(0xFF363430),
    surfaceContainerLow = Color(0xFF1C1B18)
)

@Composable
fun HubTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so the palette follows the current system
    // setting. Shape sizes other than medium and large keep the Shapes defaults.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, shapes = Shapes(
        medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(16.dp)
    ), content = content)
}

/**
 * Viewport and default size are both 24, so one path unit equals one dp at default size. Every
 * subpath the lambda adds is merged into one path and filled together under the default fill rule.
 */
internal fun glyph(shapes: PathBuilder.() -> Unit): ImageVector {
    return ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).addPath(PathBuilder().apply(shapes).nodes,
        fill = SolidColor(Color.Black), pathFillType = DefaultFillType).build()
}

/**
 * r must not exceed half the width or half the height, or the straight edges run backwards.
 * Example: roundRect(4f, 6f, 20f, 18f, 2f) starts at (6,6), runs to (18,6), then arcs to (20,8).
 */
internal fun PathBuilder.roundRect(left: Float, top: Float, right: Float, bottom: Float, r: Float) {
    // Every arcTo is a quarter circle of radius r with sweep flag true, which turns clockwise in
    // y-down coordinates. Each arc ends where the next straight edge begins.
    moveTo(left + r, top); horizontalLineTo(right - r); arcTo(r, r, 0f, false, true, right, top + r)
    verticalLineTo(bottom - r); arcTo(r, r, 0f, false, true, right - r, bottom)
    horizontalLineTo(left + r); arcTo(r, r, 0f, false, true, left, bottom - r)
    // The last arc already lands on the start point (left + r, top), so close() adds no visible
    // segment and only ends the subpath.
    verticalLineTo(top + r); arcTo(r, r, 0f, false, true, left + r, top); close()
}
