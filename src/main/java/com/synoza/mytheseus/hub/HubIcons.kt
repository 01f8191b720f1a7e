/*
 * Draws app icons and their fallbacks in one rounded shape. AppIconImage crossfades between a
 * vector image, a cropped bitmap, a letter monogram or a neutral fill. The monogram background
 * comes from monogramColor, which hashes the id, so the same id always gets the same palette
 * entry.
 */
package com.synoza.mytheseus.hub

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import java.security.MessageDigest

/** Rounded shape (26 percent corners) shared by app icons and monograms. */
internal val AppIconShape = RoundedCornerShape(26)

/** Fixed palette for monograms; the choice is derived from the icon id and stays stable. */
private val monogramColors = listOf(
    0xFF3552D4, 0xFF126E65, 0xFF9A4A69, 0xFF7651A3, 0xFFAC5B2B, 0xFF32629A
).map { Color(it) }

/**
 * Because the crossfade target can be an icon or a Boolean, switching between icon and fallback
 * animates too, and the when below branches on the type of the state being shown.
 */
@Composable
internal fun AppIconImage(
    icon: AppIcon?,
    monogram: Boolean,
    name: String,
    id: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Without an icon, the target is the monogram flag: true shows a monogram, false a neutral fill.
    Crossfade(
        targetState = icon ?: monogram,
        modifier = modifier.size(size).clip(AppIconShape),
        label = "icon",
    ) { shown ->
        when {
            shown is AppIcon.Vector -> Image(
                painter = rememberVectorPainter(shown.image),
                contentDescription = null,
                modifier = Modifier.size(size),
            )
            shown is AppIcon.Picture -> Image(
                bitmap = shown.image,
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
            shown == true -> {
                // Keyed on id, so the digest is computed again only when the id changes.
                val color = remember(id) { monogramColor(id) }
                // A blank name falls back to a question mark.
                val first = name.trim().firstOrNull()?.uppercase() ?: "?"
                Box(Modifier.size(size).background(color), contentAlignment = Alignment.Center) {
                    // The letter size tracks the box: a 48 dp icon gets a 20.16 sp letter.
                    Text(
                        first,
                        color = Color.White,
                        fontSize = (size.value * 0.42f).sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
            // Neutral fill when there is neither an icon nor a monogram.
            else -> Box(Modifier.size(size).background(MaterialTheme.colorScheme.surfaceContainerHighest))
        }
    }
}

internal fun monogramColor(id: String): Color {
    val bytes = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
    // Only the first digest byte counts: masking turns a signed byte such as -1 into 255, and 255
    // modulo the six colors gives index 3.
    val index = (bytes.first().toInt() and 0xFF) % monogramColors.size
    return monogramColors[index]
}
