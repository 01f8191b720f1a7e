/*
 * Turns app-icon bytes into a Compose icon, picking the path by MIME type: PNG and JPEG become
 * bitmaps, SVG becomes an ImageVector, and anything else gives null. Raster input has its
 * dimensions checked in a bounds-only pass before the full decode. SVG input is read in one
 * pull-parser pass that accepts only the listed elements and attributes, and it opens and closes
 * builder groups as tags open and close. Each rect or path is turned into path nodes and passed to
 * shape, which reads paint and stroke settings. Every numeric string passes through num, and any
 * rejected input throws IllegalArgumentException.
 */
package com.synoza.mytheseus.hub

import android.graphics.BitmapFactory
import android.util.Xml
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import java.io.ByteArrayInputStream
import kotlin.math.abs
import org.xmlpull.v1.XmlPullParser

/** Decodes app-icon bytes into an image or a bounded vector drawing. */
internal object IconDecoder {
    /**
     * Limit on rect plus path elements across the whole SVG document, counted in vector.
     */
    private const val MAX_SHAPES = 256
    /**
     * Largest raster width or height in pixels that picture accepts.
     */
    private const val MAX_SIDE = 2048
    /**
     * Accepts an optional minus, then digits with an optional fraction, or a leading dot, so "-.5"
     * passes but "+1" and "1e3" do not.
     */
    private val number = Regex("""-?(?:[0-9]+(?:\.[0-9]*)?|\.[0-9]+)""")
    /**
     * Matches only "translate(a b) scale(c d)" in that order, separated by spaces or commas, for
     * example "translate(2,3) scale(0.5 0.5)"; the captured values are checked later by num.
     */
    private val transform =
        Regex("""translate\(\s*(\S+?)[\s,]+(\S+?)\s*\)\s*scale\(\s*(\S+?)[\s,]+(\S+?)\s*\)""")
    /**
     * Allowlist: an element not listed here, or an attribute not in its element's set, makes
     * vector throw.
     */
    private val attributes =
        mapOf(
            "svg" to setOf("xmlns", "viewBox"),
            "g" to setOf("transform"),
            "rect" to setOf("x", "y", "width", "height", "fill", "fill-opacity"),
            "path" to
                setOf(
                    "d",
                    "fill",
                    "fill-opacity",
                    "stroke",
                    "stroke-width",
                    "stroke-opacity",
                    "stroke-linecap",
                    "stroke-linejoin",
                ),
        )

    /**
     * Returns null only for an unknown MIME type; a bad icon of a known type throws instead.
     */
    fun decode(mime: String?, bytes: ByteArray): AppIcon? = when (mime) {
        "image/svg+xml" -> AppIcon.Vector(vector(bytes))
        "image/png", "image/jpeg" -> AppIcon.Picture(picture(bytes))
        else -> null
    }

    private fun picture(bytes: ByteArray): ImageBitmap {
        val bounds =
            BitmapFactory.Options().apply {
                // With this flag, decoding fills only outWidth and outHeight and allocates no
                // pixels.
                inJustDecodeBounds = true
            }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Unreadable bytes leave the size at -1, so they fail here too; a 4096x16 image fails on
        // its width.
        require(bounds.outWidth in 1..MAX_SIDE && bounds.outHeight in 1..MAX_SIDE) {
            "Unsupported icon size."
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?.asImageBitmap() ?: throw IllegalArgumentException("Unreadable icon.")
    }

    /**
     * The builder is created by the root svg element, so every later use of builder!! relies on
     * the depth check below.
     */
    fun vector(bytes: ByteArray): ImageVector {
        val parser = Xml.newPullParser()
        parser.setInput(ByteArrayInputStream(bytes), "UTF-8")
        var builder: ImageVector.Builder? = null
        var nestedGroups = 0
        var shapes = 0
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_DOCUMENT) break
            when (event) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    val allowed =
                        attributes[name] ?: throw IllegalArgumentException("Unsupported icon element.")
                    val attrs = mutableMapOf<String, String>()
                    for (i in 0 until parser.attributeCount) {
                        attrs[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    }
                    require(allowed.containsAll(attrs.keys)) { "Unsupported icon attribute." }
                    // The root must be svg, svg cannot appear nested, and every other element must
                    // sit under the root.
                    require(name == "svg" == (parser.depth == 1)) { "Unexpected icon structure." }
                    when (name) {
                        "svg" -> {
                            // A missing viewBox becomes "", which splits to [""] and then fails in
                            // num.
                            val values =
                                (attrs["viewBox"] ?: "")
                                    .trim()
                                    .split(Regex("[\\s,]+"))
                                    .map(::num)
                            require(
                                values.size == 4 &&
                                    values[2] > 0f &&
                                    values[3] > 0f &&
                                    values[2] <= 4096f &&
                                    values[3] <= 4096f,
                            ) {
                                "Invalid icon viewBox."
                            }
                            // The outer group shifts by the viewBox minimum, so "10 20 100 50"
                            // gives a 100x50 viewport moved by -10, -20.
                            builder =
                                ImageVector.Builder(
                                    defaultWidth = 48.dp,
                                    defaultHeight = 48.dp,
                                    viewportWidth = values[2],
                                    viewportHeight = values[3],
                                )
                                    .addGroup(
                                        translationX = -values[0],
                                        translationY = -values[1],
                                    )
                        }
                        "g" -> {
                            // Every g needs a transform; a missing one becomes "" and fails to
                            // match.
                            val matched =
                                transform.matchEntire((attrs["transform"] ?: "").trim())
                                    ?: throw IllegalArgumentException("Unsupported icon transform.")
                            val (tx, ty, sx, sy) = matched.destructured
                            // Counted before the check, so a ninth open g is rejected.
                            require(++nestedGroups <= 8) { "Icon groups are nested too deeply." }
                            builder =
                                builder!!.addGroup(
                                    translationX = num(tx),
                                    translationY = num(ty),
                                    scaleX = num(sx),
                                    scaleY = num(sy),
                                )
                        }
                        "rect", "path" -> {
                            // Counted before any parsing, so the 257th shape fails without being
                            // parsed.
                            require(++shapes <= MAX_SHAPES) { "The icon has too many shapes." }
                            val nodes =
                                if (name == "rect") rect(attrs)
                                else PathParser().parsePathString(requireNotNull(attrs["d"])).toNodes()
                            shape(builder!!, nodes, attrs)
                        }
                    }
                }
                // Each closing g removes the group its opening tag added and lowers the nesting
                // count to match.
                XmlPullParser.END_TAG -> if (parser.name == "g") {
                    builder!!.clearGroup()
                    nestedGroups--
                }
                // Only whitespace is allowed between elements.
                XmlPullParser.TEXT ->
                    require(parser.isWhitespace) { "Unexpected icon text." }
            }
        }
        // Input that ends without an svg root is rejected.
        return (builder ?: throw IllegalArgumentException("Not an icon.")).build()
    }

    /**
     * Builds a closed outline from (x, y); x=2, y=3, w=4, h=5 gives (2,3), (6,3), (6,8), (2,8). A
     * missing x or y becomes 0, while a missing width or height throws.
     */
    private fun rect(attrs: Map<String, String>): List<PathNode> {
        val x = attrs["x"]?.let(::num) ?: 0f
        val y = attrs["y"]?.let(::num) ?: 0f
        val w = num(requireNotNull(attrs["width"]))
        val h = num(requireNotNull(attrs["height"]))
        return PathBuilder()
            .moveTo(x, y)
            .horizontalLineTo(x + w)
            .verticalLineTo(y + h)
            .horizontalLineTo(x)
            .close()
            .nodes
    }

    private fun shape(builder: ImageVector.Builder, nodes: List<PathNode>, attrs: Map<String, String>) {
        // An absent fill becomes black, while "none" gives no fill.
        val fill = paint(attrs["fill"] ?: "#000000")
        val stroke = attrs["stroke"]?.let(::paint)
        val fillAlpha = opacity(attrs["fill-opacity"])
        val strokeAlpha = opacity(attrs["stroke-opacity"])
        val strokeWidth =
            attrs["stroke-width"]?.let(::num)?.also { require(it in 0f..256f) } ?: 1f
        val cap =
            when (attrs["stroke-linecap"]) {
                // An absent cap falls back to butt and an absent join to miter, the SVG defaults.
                null -> StrokeCap.Butt
                "butt" -> StrokeCap.Butt
                "round" -> StrokeCap.Round
                "square" -> StrokeCap.Square
                else -> throw IllegalArgumentException("Unsupported line cap.")
            }
        val join =
            when (attrs["stroke-linejoin"]) {
                null -> StrokeJoin.Miter
                "miter" -> StrokeJoin.Miter
                "round" -> StrokeJoin.Round
                "bevel" -> StrokeJoin.Bevel
                else -> throw IllegalArgumentException("Unsupported line join.")
            }
        builder.addPath(
            nodes,
            fill = fill?.let(::SolidColor),
            fillAlpha = fillAlpha,
            stroke = stroke?.let(::SolidColor),
            strokeAlpha = strokeAlpha,
            strokeLineWidth = strokeWidth,
            strokeLineCap = cap,
            strokeLineJoin = join,
        )
    }

    /**
     * Only "none" or six hex digits are accepted, so "#1a2b3c" becomes 0xff1a2b3c, fully opaque;
     * "#fff" and colour names throw.
     */
    private fun paint(value: String): Color? =
        when {
            value == "none" -> null
            value.matches(Regex("""#[0-9a-fA-F]{6}""")) ->
                Color(value.substring(1).toLong(16) or 0xff000000)
            else -> throw IllegalArgumentException("Unsupported icon colour.")
        }

    /**
     * An absent opacity is 1, and any value must lie from 0 to 1.
     */
    private fun opacity(value: String?): Float =
        value?.let(::num)?.also { require(it in 0f..1f) { "Invalid icon opacity." } } ?: 1f

    /**
     * Numbers too large for a float, such as a 40-digit integer, parse to infinity, which the abs
     * check rejects.
     */
    private fun num(value: String): Float {
        require(number.matches(value)) { "Invalid icon number." }
        val parsed = value.toFloat()
        require(abs(parsed) <= Float.MAX_VALUE)
        return parsed
    }
}
