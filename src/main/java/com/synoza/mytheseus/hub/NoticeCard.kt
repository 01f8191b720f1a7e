/*
 * Picks colours for each Tone from the Material colour scheme and draws three small text pieces
 * with them: a full-width card with an optional row of buttons, a rounded pill, and a section
 * heading. NoticeCard and ToneChip both call toneColors, so a tone looks the same in either. The
 * colours are read from MaterialTheme during composition, so they follow whatever theme is
 * current.
 */
package com.synoza.mytheseus.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Container and content colours of a tone. */
@Composable
private fun toneColors(tone: Tone): Pair<Color, Color> = with(MaterialTheme.colorScheme) {
    // The when covers every Tone and has no else, so adding a tone fails to compile until it gets
    // colours; NEEDS_YOU and DONE share the primary pair and differ only in their text.
    when (tone) {
        Tone.NEEDS_YOU, Tone.DONE -> primaryContainer to onPrimaryContainer
        Tone.WORKING -> secondaryContainer to onSecondaryContainer
        Tone.ATTENTION -> tertiaryContainer to onTertiaryContainer
        Tone.PROBLEM -> errorContainer to onErrorContainer
        Tone.QUIET -> surfaceContainerHigh to onSurfaceVariant
    }
}

/** A message in its tone's colours, with optional buttons below it. */
@Composable
internal fun NoticeCard(tone: Tone, text: String, actions: (@Composable RowScope.() -> Unit)? = null) {
    val (container, content) = toneColors(tone)
    // contentColor becomes the default colour for everything inside the Surface, so the Text and
    // any buttons in actions take the tone's content colour without it being passed to them.
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, color = container, contentColor = content) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(text, style = MaterialTheme.typography.bodyMedium)
            // With null actions no Row is emitted, so the column holds only the text and the 8 dp
            // spacing adds no gap.
            actions?.let { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = it) }
        }
    }
}

/** A small pill with a word in its tone's colours. */
@Composable
internal fun ToneChip(text: String, tone: Tone) {
    val (container, content) = toneColors(tone)
    // RoundedCornerShape(50) is a percentage, so each corner radius is half the height and the
    // chip stays a full pill at any width.
    Surface(shape = RoundedCornerShape(50), color = container, contentColor = content) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
internal fun SectionTitle(text: String) {
    // The 8 dp top padding adds to whatever spacing the parent layout already places between
    // items.
    Text(text, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
}
