/*
 * Each library layout pairs a label with an icon built by glyph from roundRect calls: three loop
 * passes of paired calls for COMPACT, two calls for CARDS and four from nested loops for GRID.
 */
package com.synoza.mytheseus.hub

import androidx.compose.ui.graphics.vector.ImageVector

/** Presentation choice for Library. */
enum class LibraryLayout(val label: String, val icon: ImageVector) {
    COMPACT(
        "Compact list",
        glyph {
            // Each pass adds two shapes with the same y values, so the three passes give six.
            for (y in listOf(4.5f, 10.5f, 16.5f)) {
                roundRect(3f, y, 7f, y + 3f, 1f)
                roundRect(9f, y, 21f, y + 3f, 1f)
            }
        },
    ),
    CARDS(
        "Cards",
        glyph {
            roundRect(3f, 4f, 21f, 11f, 2f)
            roundRect(3f, 13f, 21f, 20f, 2f)
        },
    ),
    GRID(
        "Grid",
        glyph {
            for (x in listOf(3.5f, 13.5f)) {
                for (y in listOf(3.5f, 13.5f)) {
                    roundRect(x, y, x + 7f, y + 7f, 2f)
                }
            }
        },
    ),
}
